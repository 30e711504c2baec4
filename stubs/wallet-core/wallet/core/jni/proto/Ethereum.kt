/*
 * Stand-in for wallet-core's generated Ethereum proto: plain builders with the members
 * WalletEngine sets and reads. Numbers are unsigned big-endian bytes, as in the real messages.
 */
package wallet.core.jni.proto

import com.google.protobuf.ByteString

object Ethereum {
    class Transaction private constructor(val transfer: Transfer) {
        class Transfer private constructor(val amount: ByteString, val data: ByteString) {
            class Builder internal constructor() {
                private var amount = ByteString.EMPTY
                private var data = ByteString.EMPTY

                fun setAmount(value: ByteString) = apply { amount = value }
                fun setData(value: ByteString) = apply { data = value }
                fun build() = Transfer(amount, data)
            }

            companion object {
                @JvmStatic
                fun newBuilder() = Builder()
            }
        }

        class Builder internal constructor() {
            private var transfer = Transfer.newBuilder().build()

            fun setTransfer(value: Transfer) = apply { transfer = value }
            fun build() = Transaction(transfer)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class SigningInput private constructor(
        val chainId: ByteString,
        val nonce: ByteString,
        val gasPrice: ByteString,
        val gasLimit: ByteString,
        val toAddress: String,
        val privateKey: ByteString,
        val transaction: Transaction,
    ) {
        class Builder internal constructor() {
            private var chainId = ByteString.EMPTY
            private var nonce = ByteString.EMPTY
            private var gasPrice = ByteString.EMPTY
            private var gasLimit = ByteString.EMPTY
            private var toAddress = ""
            private var privateKey = ByteString.EMPTY
            private var transaction = Transaction.newBuilder().build()

            fun setChainId(value: ByteString) = apply { chainId = value }
            fun setNonce(value: ByteString) = apply { nonce = value }
            fun setGasPrice(value: ByteString) = apply { gasPrice = value }
            fun setGasLimit(value: ByteString) = apply { gasLimit = value }
            fun setToAddress(value: String) = apply { toAddress = value }
            fun setPrivateKey(value: ByteString) = apply { privateKey = value }
            fun setTransaction(value: Transaction) = apply { transaction = value }
            fun build() = SigningInput(chainId, nonce, gasPrice, gasLimit, toAddress, privateKey, transaction)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class SigningOutput internal constructor(
        val encoded: ByteString,
        val error: Common.SigningError,
        val errorMessage: String,
    ) {
        companion object {
            /** The signer's output is handed back as it is; the parser names the output type. */
            @JvmStatic
            fun parser(): (SigningOutput) -> SigningOutput = { it }
        }
    }
}
