/*
 * Builds and restores a password-encrypted BIP-39 backup that is accepted only when addresses
 * recomputed from the phrase match the caller's expected accounts. encrypt normalizes the phrase,
 * derives accounts through the engine, checks them, then writes a fixed JSON payload whose UTF-8
 * bytes go to PortableBackupCrypto. withRestoredMnemonic decrypts and strictly parses that
 * payload, re-derives the accounts and compares them with both the stored and the expected
 * addresses before handing the phrase to a callback. Plaintext byte and char buffers are zeroed in
 * finally blocks, whether the call returns or throws.
 */
package com.aries.localfive

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

import org.json.JSONArray
import org.json.JSONObject

/** Portable BIP-39 backup scheme over independently recomputed chain addresses. */
class MnemonicBackup(private val engine: WalletEngine) {
    /**
     * Any symbol outside the five listed throws, for example "DOGE".
     */
    private fun networkId(symbol: String): String = when (symbol) {
        "BTC" -> "bitcoin-testnet"
        "ETH" -> "ethereum-sepolia"
        "BNB" -> "bsc-testnet"
        "TRX" -> "tron-nile"
        "XRP" -> "xrpl-testnet"
        else -> throw IllegalArgumentException("BACKUP_NETWORKS_UNSUPPORTED")
    }

    private fun manifest(accounts: List<ChainAccount>): List<Triple<String, String, String>> {
        // A set check alone would miss duplicates; with the size check, two BTC entries and no XRP
        // still fail.
        require(accounts.size == 5 && accounts.map { it.symbol }.toSet() == setOf("BTC", "ETH", "BNB", "TRX", "XRP")) {
            "BACKUP_NETWORKS_UNSUPPORTED"
        }
        return accounts.map {
            val id = networkId(it.symbol)
            // ETH and BNB hex addresses are lowercased so case differences cannot cause a
            // mismatch, while other addresses compare case-sensitively; sorting by network id
            // makes input order irrelevant.
            Triple(id, if (it.symbol in setOf("ETH", "BNB")) it.address.lowercase() else it.address, it.derivationPath)
        }.sortedBy { it.first }
    }

    /**
     * List equality is positional, so both sides must be sorted by network id.
     */
    private fun verify(actual: List<Triple<String, String, String>>, expected: List<Triple<String, String, String>>) {
        require(actual == expected) { "BACKUP_ADDRESS_MISMATCH" }
    }

    fun encrypt(
        phrase: CharArray,
        password: CharArray,
        binding: BackupBinding,
        expected: List<ChainAccount>
    ): PortableBackup {
        val mnemonic = MnemonicNormalizer.normalize(String(phrase))
        val derived = manifest(engine.deriveAccounts(mnemonic))
        // A phrase belonging to another wallet throws BACKUP_ADDRESS_MISMATCH before anything is
        // serialized.
        verify(derived, manifest(expected))
        val addresses = JSONArray()
        derived.forEach {
            addresses.put(JSONObject().put("networkId", it.first).put("address", it.second).put("derivationPath", it.third))
        }
        val payload = JSONObject()
            .put("format", "genesis-bip39")
            .put("version", 1)
            .put("mnemonic", mnemonic)
            .put("bip39Passphrase", "")
            .put("addresses", addresses)
        // These bytes are zeroed in the finally block below, even when encryption throws.
        val bytes = payload.toString().toByteArray(Charsets.UTF_8)
        return try {
            PortableBackupCrypto.encrypt(bytes, password, binding)
        } finally {
            bytes.fill(0)
        }
    }

    private fun readPayload(bytes: ByteArray): JSONObject = try {
        // REPORT makes malformed UTF-8 throw instead of being replaced, and every failure,
        // including casts, becomes BACKUP_PAYLOAD_INVALID.
        val text = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
        val root = JSONObject(text)
        require(
            root.keys().asSequence().toSet() ==
                setOf("format", "version", "mnemonic", "bip39Passphrase", "addresses") &&
                root["format"] == "genesis-bip39" &&
                root["version"] == 1 &&
                root["bip39Passphrase"] == ""
        )
        val mnemonic = root["mnemonic"] as String
        // The stored phrase must already be in canonical form, so "Abandon  abandon …" is
        // rejected.
        require(mnemonic == MnemonicNormalizer.normalize(mnemonic) && engine.isValidMnemonic(mnemonic))
        root
    } catch (_: Exception) {
        throw IllegalArgumentException("BACKUP_PAYLOAD_INVALID")
    }

    private fun readAddresses(root: JSONObject): List<Triple<String, String, String>> = try {
        val array = root.getJSONArray("addresses")
        require(array.length() == 5)
        val entries = (0 until array.length()).map {
            val item = array.getJSONObject(it)
            require(item.keys().asSequence().toSet() == setOf("networkId", "address", "derivationPath"))
            val network = item["networkId"] as String
            val address = item["address"] as String
            // Uses the same lowercasing rule as manifest, so both sides compare alike.
            Triple(network, if (network in setOf("bsc-testnet", "ethereum-sepolia")) address.lowercase() else address,
                item["derivationPath"] as String)
        }
        entries.sortedBy { it.first }
    } catch (_: Exception) {
        throw IllegalArgumentException("BACKUP_PAYLOAD_INVALID")
    }

    fun withRestoredMnemonic(
        backup: PortableBackup,
        password: CharArray,
        binding: BackupBinding,
        expected: List<ChainAccount>,
        onVerified: (CharArray) -> Unit
    ) {
        // An unsupported expected list fails here, before anything is decrypted.
        val expectedManifest = manifest(expected)
        val bytes = PortableBackupCrypto.decrypt(backup, password, binding)
        try {
            val payload = readPayload(bytes)
            val mnemonic = (payload["mnemonic"] as String).toCharArray()
            try {
                val declared = readAddresses(payload)
                val derived = manifest(engine.deriveAccounts(String(mnemonic)))
                verify(derived, declared)
                // onVerified runs only after both checks pass.
                verify(derived, expectedManifest)
                onVerified(mnemonic)
            } finally {
                // The phrase is wiped once the callback returns, so the callback must not keep the
                // array.
                mnemonic.fill('\u0000')
            }
        } finally {
            bytes.fill(0)
        }
    }
}
