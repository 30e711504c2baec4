/*
 * Turns wallet secret material, either a mnemonic or a JSON document holding one secp256k1 key,
 * into per-network accounts and wraps it in a portable encrypted backup or restores it from one.
 * Material is treated as a JSON key document exactly when it starts with "{", and mnemonics
 * otherwise go to engine. Both encrypt and withRestored pass through verifiedManifest, which calls
 * accounts, which calls keyBytes for key documents. Every path checks the derived addresses
 * against a caller-supplied expected list, and raw key bytes and decrypted plaintext are zeroed in
 * finally blocks.
 */
package com.aries.localfive

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import org.json.JSONArray
import org.json.JSONObject
import wallet.core.jni.AnyAddress
import wallet.core.jni.CoinType
import wallet.core.jni.Curve
import wallet.core.jni.PrivateKey

class PortableWalletMaterial(private val engine: WalletEngine) {
    /**
     * Treats "bnb-testnet" as "bsc-testnet", so either id matches the same BNB account.
     */
    private fun normalize(id: String) = if (id == "bnb-testnet") "bsc-testnet" else id
    /**
     * Any symbol not listed throws, including while verifiedManifest scans derived accounts for a
     * match.
     */
    private fun network(symbol: String) = when (symbol) { "BTC" -> "bitcoin-testnet"; "ETH" -> "ethereum-sepolia"; "BNB" -> "bsc-testnet"; "XRP" -> "xrpl-testnet"; "TRX" -> "tron-nile"; "BASE" -> "base-sepolia"; else -> error("BACKUP_NETWORKS_UNSUPPORTED") }
    private val evmNetworks = setOf("ethereum-sepolia", "bsc-testnet", "base-sepolia")
    /**
     * EVM addresses differ only in checksum letter case, so they match ignoring case, while other
     * networks need an exact match.
     */
    private fun equalAddress(id: String, a: String, b: String) = if (normalize(id) in evmNetworks) a.equals(b, true) else a == b

    /**
     * 从私钥备份材料解析密钥字节；调用方使用后必须清零。
     */
    fun keyBytes(material: String): ByteArray {
        val root = JSONObject(material)
        // The top-level key set must match exactly, so a missing or extra field is rejected.
        require(root.keys().asSequence().toSet() == setOf("format", "version", "account", "addresses")) { "BACKUP_PAYLOAD_INVALID" }
        require(root.getString("format") == "genesis-evm-key" && root.getInt("version") == 1)
        val account = root.getJSONObject("account")
        // The account needs all four required keys, may add only derivationPath, and needs an id
        // of 36 hex digits or hyphens.
        require(account.keys().asSequence().toSet().let { it.containsAll(setOf("id", "address", "source", "privateKey")) &&
            it.all { key -> key in setOf("id", "address", "source", "privateKey", "derivationPath") } }
            && account.getString("source") in setOf("generated", "mnemonic", "privateKey")
            && Regex("[0-9a-fA-F-]{36}").matches(account.getString("id"))) { "BACKUP_PAYLOAD_INVALID" }
        val key = account.getString("privateKey")
        // Accepts only "0x" followed by 64 lowercase hex digits, which is 32 bytes.
        require(Regex("0x[0-9a-f]{64}").matches(key)) { "BACKUP_PAYLOAD_INVALID" }
        // Byte i comes from hex characters 2+2i and 3+2i, so "0x1f…" gives byte 0 = 0x1f.
        val bytes = ByteArray(32) { key.substring(2 + it * 2, 4 + it * 2).toInt(16).toByte() }
        // The bytes are zeroed before throwing, so a rejected key does not stay in memory.
        if (!PrivateKey.isValid(bytes, Curve.SECP256K1)) {
            bytes.fill(0)
            error("BACKUP_PAYLOAD_INVALID")
        }
        return bytes
    }

    /** 助记词交由 engine 派生；JSON 私钥材料只派生 EVM 账户。*/
    fun accounts(material: String): List<ChainAccount> {
        if (!material.startsWith("{")) {
            return engine.deriveAccounts(material)
        }
        val bytes = keyBytes(material)
        return try {
            val address = AnyAddress(PrivateKey(bytes).getPublicKey(CoinType.ETHEREUM), CoinType.ETHEREUM).description()
            // The address derived from the key must equal the stored account address, ignoring
            // case.
            JSONObject(material).also { require(address.equals(it.getJSONObject("account").getString("address"), true)) { "BACKUP_ADDRESS_MISMATCH" } }
            // A key document lists between one and three addresses.
            val arr = JSONObject(material).getJSONArray("addresses"); require(arr.length() in 1..3)
            val nets = mutableSetOf<String>(); val rows = mutableListOf<ChainAccount>()
            for (index in 0 until arr.length()) {
                val row = arr.getJSONObject(index); val id = normalize(row.getString("networkId"))
                require(row.keys().asSequence().toSet() == setOf("networkId", "address")) { "BACKUP_PAYLOAD_INVALID" }
                // Each network may appear once, must be EVM, and must carry the single derived
                // address.
                require(nets.add(id) && id in evmNetworks && address.equals(row.getString("address"), true)) { "BACKUP_ADDRESS_MISMATCH" }
                // Rows keep the document's order, and their derivation path is empty.
                rows += when (id) {
                    "ethereum-sepolia" -> ChainAccount("ETH", "Ethereum", "Ethereum Sepolia · Chain ID 11155111", "", address)
                    "bsc-testnet" -> ChainAccount("BNB", "BNB Smart Chain", "BSC Testnet · Chain ID 97", "", address)
                    else -> ChainAccount("BASE", "Base", "Base Sepolia · 只读", "", address)
                }
            }
            rows
        } finally {
            // Runs even when a check throws, so the key never outlives this call.
            bytes.fill(0)
        }
    }

    private fun verifiedManifest(material: String, expected: List<PublicWalletAccount>): List<ChainAccount> {
        val derived = accounts(material).toMutableList()
        // For mnemonics Base reuses the ETH account, and first throws if engine returns no ETH
        // account.
        if (!material.startsWith("{")) { val eth = derived.first { it.symbol == "ETH" }; derived += eth.copy("BASE", "Base", "Base Sepolia · 只读") }
        val expectedNetworks = expected.map { normalize(it.networkId) }
        // Allows one to six entries, distinct after normalizing, so listing both "bnb-testnet" and
        // "bsc-testnet" fails.
        require(expected.isNotEmpty() && expected.size <= 6 && expectedNetworks.toSet().size == expected.size) { "BACKUP_NETWORKS_UNSUPPORTED" }
        // The result follows the order of expected, and each entry needs a derived account on the
        // same network with an equal address.
        return expected.map { item -> derived.firstOrNull { network(it.symbol) == normalize(item.networkId) && equalAddress(item.networkId, it.address, item.address) } ?: error("BACKUP_ADDRESS_MISMATCH") }
    }

    fun encrypt(material: String, password: CharArray, binding: BackupBinding, expected: List<PublicWalletAccount>): PortableBackup {
        val verified = verifiedManifest(material, expected)
        // Key documents are encrypted unchanged, and mnemonics are wrapped in a new genesis-bip39
        // document with an empty passphrase.
        val root = if (material.startsWith("{")) JSONObject(material) else JSONObject()
            .put("format", "genesis-bip39").put("version", 1).put("mnemonic", material)
            .put("bip39Passphrase", "").put("addresses", JSONArray().apply {
                // Sorting by network id gives the same address order on every run.
                verified.sortedBy { network(it.symbol) }.forEach {
                    put(JSONObject().put("networkId", network(it.symbol))
                        .put("address", it.address).put("derivationPath", it.derivationPath))
                }
            })
        val plaintext = root.toString().toByteArray(Charsets.UTF_8)
        // The plaintext is zeroed whether encryption succeeds or throws.
        return try { PortableBackupCrypto.encrypt(plaintext, password, binding) } finally { plaintext.fill(0) }
    }

    /**
     * Decrypts, checks the payload against expected, and calls save only after every check passes,
     * and nothing is returned.
     */
    fun withRestored(backup: PortableBackup, password: CharArray, binding: BackupBinding, expected: List<PublicWalletAccount>, save: (String, List<ChainAccount>) -> Unit) {
        val plaintext = PortableBackupCrypto.decrypt(backup, password, binding)
        try {
            // Strict decoding makes malformed UTF-8 throw instead of being silently replaced.
            val strictUtf8 = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            val root = JSONObject(
                strictUtf8.decode(ByteBuffer.wrap(plaintext)).toString()
            )
            val material = when (root.getString("format")) {
                "genesis-bip39" -> {
                    require(root.keys().asSequence().toSet() == setOf("format", "version", "mnemonic", "bip39Passphrase", "addresses")
                        && root.getInt("version") == 1
                        && root.getString("bip39Passphrase") == ""
                    ) { "BACKUP_PAYLOAD_INVALID" }
                    val mnemonic = root.getString("mnemonic")
                    // The mnemonic must already be in normalized form and pass engine validation.
                    require(mnemonic == MnemonicNormalizer.normalize(mnemonic) && engine.isValidMnemonic(mnemonic)) { "BACKUP_PAYLOAD_INVALID" }
                    mnemonic
                }
                "genesis-evm-key" -> {
                    require(root.keys().asSequence().toSet() == setOf("format", "version", "account", "addresses")
                        && root.getInt("version") == 1) { "BACKUP_PAYLOAD_INVALID" }
                    // Passing the re-serialized JSON keeps the later startsWith("{") checks
                    // treating it as key material.
                    root.toString()
                }
                else -> error("BACKUP_PAYLOAD_INVALID")
            }
            val derived = verifiedManifest(material, expected)
            val rows = root.getJSONArray("addresses")
            // The stored rows must match expected one for one in number.
            require(rows.length() == expected.size) { "BACKUP_ADDRESS_MISMATCH" }; val networks = mutableSetOf<String>()
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                val id = normalize(row.getString("networkId"))
                // Key-document rows have no derivationPath, while mnemonic rows must have one.
                require(row.keys().asSequence().toSet() == if (material.startsWith("{")) setOf("networkId", "address") else setOf("networkId", "address", "derivationPath")) { "BACKUP_PAYLOAD_INVALID" }
                require(networks.add(id)) { "BACKUP_ADDRESS_MISMATCH" }
                val item = derived.firstOrNull { network(it.symbol) == id } ?: error("BACKUP_ADDRESS_MISMATCH")
                require(equalAddress(id, row.getString("address"), item.address)) { "BACKUP_ADDRESS_MISMATCH" }
                // For mnemonics the stored path must equal the one derived for that network.
                if (!material.startsWith("{")) require(row.getString("derivationPath") == item.derivationPath) { "BACKUP_ADDRESS_MISMATCH" }
            }
            // save receives the material and the accounts in the order of expected.
            save(material, derived)
        } finally { plaintext.fill(0) }
    }
}
