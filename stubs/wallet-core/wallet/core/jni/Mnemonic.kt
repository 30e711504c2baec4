/*
 * Stand-in for wallet-core's Mnemonic: BIP-39 English word list and checksum, through web3j.
 */
package wallet.core.jni

import org.web3j.crypto.MnemonicUtils

object Mnemonic {
    @JvmStatic
    fun isValid(mnemonic: String): Boolean = MnemonicUtils.validateMnemonic(mnemonic)
}
