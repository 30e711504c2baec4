/*
 * Stand-in for wallet-core's AnySigner: signs an Ethereum legacy value transfer (EIP-155) with
 * web3j and answers the RLP-encoded transaction, or an error code and message it cannot sign.
 */
package wallet.core.java

import com.google.protobuf.ByteString
import java.math.BigInteger
import org.web3j.crypto.Credentials
import org.web3j.crypto.ECKeyPair
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.TransactionEncoder
import org.web3j.utils.Numeric
import wallet.core.jni.CoinType
import wallet.core.jni.Curve
import wallet.core.jni.PrivateKey
import wallet.core.jni.proto.Common
import wallet.core.jni.proto.Ethereum

object AnySigner {
    @JvmStatic
    fun <T> sign(input: Ethereum.SigningInput, coin: CoinType, parser: (Ethereum.SigningOutput) -> T): T {
        val key = input.privateKey.toByteArray()
        val output = try {
            when {
                coin != CoinType.ETHEREUM && coin != CoinType.SMARTCHAIN ->
                    failure(Common.SigningError.Error_general, "Unsupported coin $coin")
                !PrivateKey.isValid(key, Curve.SECP256K1) ->
                    failure(Common.SigningError.Error_invalid_private_key, "Invalid private key")
                !coin.validate(input.toAddress) ->
                    failure(Common.SigningError.Error_invalid_address, "Invalid recipient address")
                else -> {
                    val transfer = input.transaction.transfer
                    val transaction = RawTransaction.createTransaction(
                        input.nonce.unsigned(),
                        input.gasPrice.unsigned(),
                        input.gasLimit.unsigned(),
                        input.toAddress,
                        transfer.amount.unsigned(),
                        Numeric.toHexString(transfer.data.toByteArray()),
                    )
                    val credentials = Credentials.create(ECKeyPair.create(key))
                    val signed = TransactionEncoder.signMessage(transaction, input.chainId.unsigned().toLong(), credentials)
                    Ethereum.SigningOutput(ByteString.copyFrom(signed), Common.SigningError.OK, "")
                }
            }
        } finally {
            key.fill(0)
        }
        return parser(output)
    }

    private fun failure(error: Common.SigningError, message: String) =
        Ethereum.SigningOutput(ByteString.EMPTY, error, message)

    private fun ByteString.unsigned(): BigInteger = BigInteger(1, toByteArray())
}
