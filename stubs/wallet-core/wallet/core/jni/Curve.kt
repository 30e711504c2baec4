/*
 * Stand-in for wallet-core's Curve: the curve PortableWalletMaterial checks keys against.
 */
package wallet.core.jni

enum class Curve {
    SECP256K1,
}
