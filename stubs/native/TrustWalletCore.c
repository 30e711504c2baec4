/*
 * Stand-in for wallet-core's device-only native library: an empty shared library, so that
 * WalletEngine's System.loadLibrary("TrustWalletCore") loads. The work is done by the Kotlin
 * stand-ins in stubs/wallet-core.
 */
