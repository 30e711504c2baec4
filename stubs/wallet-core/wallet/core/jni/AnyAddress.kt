/*
 * Stand-in for wallet-core's AnyAddress: the address of a public key in a coin's format.
 */
package wallet.core.jni

class AnyAddress(private val publicKey: PublicKey, private val coin: CoinType) {
    fun description(): String = coin.address(publicKey)
}
