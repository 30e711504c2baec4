/*
 * Wraps Trust Wallet Core to create and check BIP39 mnemonics, derive one receiving address per
 * supported chain, and sign EVM value transfers. signEvmTransfer checks the network symbol, chain
 * ID and recipient first. It then takes the private key from a mnemonic or from
 * PortableWalletMaterial, builds a protobuf SigningInput, signs it through AnySigner and zeroes
 * the key bytes afterwards. Every numeric field passes through unsignedBytes.
 */
package com.aries.localfive

import com.google.protobuf.ByteString
import java.math.BigInteger
import wallet.core.java.AnySigner
import wallet.core.jni.CoinType
import wallet.core.jni.Derivation
import wallet.core.jni.HDWallet
import wallet.core.jni.Mnemonic
import wallet.core.jni.proto.Common
import wallet.core.jni.proto.Ethereum

class WalletEngine {
    /**
     * Constructing an engine loads the native wallet-core library, which every JNI call below
     * needs; a missing library throws UnsatisfiedLinkError here.
     */
    init { System.loadLibrary("TrustWalletCore") }

    /**
     * A strength of 128 bits yields a 12-word BIP39 phrase.
     */
    fun createMnemonic(): String = HDWallet(128, "").mnemonic()
    fun isValidMnemonic(mnemonic: String): Boolean = Mnemonic.isValid(mnemonic)

    fun deriveAccounts(mnemonic: String): List<ChainAccount> {
        require(isValidMnemonic(mnemonic)) { "Invalid BIP39 mnemonic" }
        val wallet = HDWallet(mnemonic, "")
        val ethereum = wallet.getAddressForCoin(CoinType.ETHEREUM)
        val bnbTestnet = wallet.getAddressForCoin(CoinType.SMARTCHAIN)
        // Bitcoin uses the testnet derivation instead of the coin's default path.
        val bitcoinTestnet = wallet.getAddressDerivation(CoinType.BITCOIN, Derivation.BITCOINTESTNET)
        return listOf(
            ChainAccount("BTC", "Bitcoin", "Bitcoin Testnet · Native SegWit", "m/84'/1'/0'/0/0", bitcoinTestnet),
            ChainAccount("ETH", "Ethereum", "Ethereum Sepolia · Chain ID 11155111", "m/44'/60'/0'/0/0", ethereum),
            ChainAccount("BNB", "BNB Smart Chain", "BSC Testnet · Chain ID 97", "m/44'/60'/0'/0/0", bnbTestnet),
            ChainAccount("TRX", "TRON", "TRON Nile Testnet", "m/44'/195'/0'/0/0", wallet.getAddressForCoin(CoinType.TRON)),
            ChainAccount("XRP", "XRP Ledger", "XRPL Testnet", "m/44'/144'/0'/0/0", wallet.getAddressForCoin(CoinType.XRP)),
        )
    }

    fun isValidEvmAddress(address: String): Boolean = CoinType.ETHEREUM.validate(address)

    fun signEvmTransfer(mnemonic: String, plan: EvmTransferPlan): ByteArray {
        val testnetSymbol = plan.account.symbol == "ETH" || plan.account.symbol == "BNB"
        require(testnetSymbol) { "Unsupported EVM network" }
        // ETH maps to chain ID 11155111 and BNB to 97; any other chain ID in the plan is rejected
        // before a key is read.
        val expectedChainId = if (plan.account.symbol == "BNB") BigInteger.valueOf(97L) else BigInteger.valueOf(11155111L)
        require(plan.chainId == expectedChainId) { "测试网 Chain ID 不匹配" }
        require(isValidEvmAddress(plan.toAddress)) { "收款地址格式不正确" }
        val coin = if (plan.account.symbol == "BNB") CoinType.SMARTCHAIN else CoinType.ETHEREUM
        // A secret starting with "{" is read as portable material and must list an account whose
        // symbol matches the plan and whose address matches case-insensitively. Any other secret
        // must be a valid mnemonic, and the key comes from the coin's default derivation.
        val privateKeyData = if (mnemonic.startsWith("{")) {
            val material = PortableWalletMaterial(this)
            require(
                material.accounts(mnemonic).any {
                    it.symbol == plan.account.symbol && it.address.equals(plan.account.address, ignoreCase = true)
                },
            ) { "签名钱包地址不匹配" }
            material.keyBytes(mnemonic)
        } else {
            require(isValidMnemonic(mnemonic)) { "Invalid BIP39 mnemonic" }
            HDWallet(mnemonic, "").getKeyForCoin(coin).data()
        }
        try {
            val transfer = Ethereum.Transaction.Transfer.newBuilder()
                .setAmount(plan.amountWei.unsignedBytes())
                .setData(ByteString.EMPTY)
                .build()
            val transaction = Ethereum.Transaction.newBuilder().setTransfer(transfer).build()
            val input = Ethereum.SigningInput.newBuilder()
                .setChainId(plan.chainId.unsignedBytes())
                .setNonce(plan.nonce.unsignedBytes())
                .setGasPrice(plan.gasPriceWei.unsignedBytes())
                .setGasLimit(plan.gasLimit.unsignedBytes())
                .setToAddress(plan.toAddress)
                .setPrivateKey(ByteString.copyFrom(privateKeyData))
                .setTransaction(transaction)
                .build()
            val output = AnySigner.sign(input, coin, Ethereum.SigningOutput.parser())
            // Signing failures are reported in the output's error field; a blank message falls
            // back to one naming the error code, and error() throws IllegalStateException.
            if (output.error != Common.SigningError.OK) {
                error(output.errorMessage.ifBlank { "交易签名失败：${output.error}" })
            }
            return output.encoded.toByteArray()
        } finally {
            // Runs whether signing returns or throws, and zeroes this local key array.
            privateKeyData.fill(0)
        }
    }

    /**
     * Encodes the value as a minimal big-endian magnitude. For 255, toByteArray gives [0x00, 0xFF]
     * and the leading sign byte is dropped, leaving [0xFF]. Zero becomes an empty ByteString, and
     * negative values fail the require.
     */
    private fun BigInteger.unsignedBytes(): ByteString {
        require(signum() >= 0) { "Negative integer is not supported" }
        if (this == BigInteger.ZERO) return ByteString.EMPTY
        val raw = toByteArray()
        val magnitude = if (raw.size > 1 && raw[0].toInt() == 0) {
            raw.copyOfRange(1, raw.size)
        } else {
            raw
        }
        return ByteString.copyFrom(magnitude)
    }
}
