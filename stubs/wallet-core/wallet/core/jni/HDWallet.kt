/*
 * Stand-in for wallet-core's HDWallet: a BIP-39 phrase and its seed, with BIP-32 keys and
 * addresses at each coin's path, through web3j.
 */
package wallet.core.jni

import java.security.SecureRandom
import org.web3j.crypto.Bip32ECKeyPair
import org.web3j.crypto.MnemonicUtils
import org.web3j.utils.Numeric

class HDWallet(mnemonic: String, passphrase: String) {
    private val phrase = mnemonic
    private val seed: ByteArray

    init {
        require(Mnemonic.isValid(mnemonic)) { "Invalid mnemonic" }
        seed = MnemonicUtils.generateSeed(mnemonic, passphrase)
    }

    /** A new random phrase from strength bits of entropy (128 gives 12 words). */
    constructor(strength: Int, passphrase: String) : this(
        MnemonicUtils.generateMnemonic(ByteArray(strength / 8).also(SecureRandom()::nextBytes)),
        passphrase,
    )

    fun mnemonic(): String = phrase

    fun getKeyForCoin(coin: CoinType): PrivateKey = key(coin.derivationPath)

    fun getAddressForCoin(coin: CoinType): String = coin.address(getKeyForCoin(coin).getPublicKey(coin))

    fun getAddressDerivation(coin: CoinType, derivation: Derivation): String {
        require(coin == CoinType.BITCOIN) { "Unsupported derivation" }
        return Addresses.segwit(key(derivation.path).getPublicKey(coin), derivation.hrp)
    }

    private fun key(path: String): PrivateKey {
        val indexes = path.removePrefix("m/").split('/').map {
            if (it.endsWith("'")) it.dropLast(1).toInt() or Bip32ECKeyPair.HARDENED_BIT else it.toInt()
        }
        val pair = Bip32ECKeyPair.deriveKeyPair(Bip32ECKeyPair.generateKeyPair(seed), indexes.toIntArray())
        val bytes = Numeric.toBytesPadded(pair.privateKey, 32)
        return try {
            PrivateKey(bytes)
        } finally {
            bytes.fill(0)
        }
    }
}
