/*
 * Stand-in for wallet-core's CoinType (the library ships only for Android devices): the coins
 * WalletEngine uses, each with its default BIP-44/84 path and its address format.
 */
package wallet.core.jni

enum class CoinType(internal val derivationPath: String) {
    BITCOIN("m/84'/0'/0'/0/0"),
    ETHEREUM("m/44'/60'/0'/0/0"),
    SMARTCHAIN("m/44'/60'/0'/0/0"),
    TRON("m/44'/195'/0'/0/0"),
    XRP("m/44'/144'/0'/0/0");

    internal fun address(publicKey: PublicKey): String = when (this) {
        BITCOIN -> Addresses.segwit(publicKey, "bc")
        ETHEREUM, SMARTCHAIN -> Addresses.evm(publicKey)
        TRON -> Addresses.tron(publicKey)
        XRP -> Addresses.xrp(publicKey)
    }

    /** EVM addresses only, the one kind the callers check: 0x and 40 hex digits. */
    fun validate(address: String): Boolean =
        (this == ETHEREUM || this == SMARTCHAIN) && Regex("0x[0-9a-fA-F]{40}").matches(address)
}
