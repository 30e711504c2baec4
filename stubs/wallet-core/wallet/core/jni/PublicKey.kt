/*
 * Stand-in for wallet-core's PublicKey: a secp256k1 point, encoded as each address format needs.
 */
package wallet.core.jni

import org.bouncycastle.math.ec.ECPoint

class PublicKey internal constructor(private val point: ECPoint) {
    internal fun compressed(): ByteArray = point.getEncoded(true)

    /** The 64 bytes of x and y, without the 0x04 prefix. */
    internal fun uncompressedXY(): ByteArray = point.getEncoded(false).copyOfRange(1, 65)
}
