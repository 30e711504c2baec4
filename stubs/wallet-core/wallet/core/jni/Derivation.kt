/*
 * Stand-in for wallet-core's Derivation: the one non-default derivation WalletEngine asks for.
 */
package wallet.core.jni

enum class Derivation(internal val path: String, internal val hrp: String) {
    BITCOINTESTNET("m/84'/1'/0'/0/0", "tb"),
}
