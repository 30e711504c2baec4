/*
 * Stand-in for wallet-core's generated Common proto: the signer's error codes.
 */
package wallet.core.jni.proto

object Common {
    enum class SigningError {
        OK,
        Error_general,
        Error_invalid_private_key,
        Error_invalid_address,
    }
}
