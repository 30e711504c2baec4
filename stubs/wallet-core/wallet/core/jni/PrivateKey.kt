/*
 * Stand-in for wallet-core's PrivateKey: a secp256k1 private key of 32 bytes.
 */
package wallet.core.jni

import java.math.BigInteger
import org.web3j.crypto.Sign

class PrivateKey(data: ByteArray) {
    private val bytes = data.copyOf()

    init {
        require(isValid(bytes, Curve.SECP256K1)) { "Invalid private key" }
    }

    fun data(): ByteArray = bytes.copyOf()

    fun getPublicKey(coin: CoinType): PublicKey = PublicKey(Sign.publicPointFromPrivate(BigInteger(1, bytes)))

    companion object {
        @JvmStatic
        fun isValid(data: ByteArray, curve: Curve): Boolean =
            curve == Curve.SECP256K1 && data.size == 32 &&
                BigInteger(1, data).let { it.signum() > 0 && it < Sign.CURVE_PARAMS.n }
    }
}
