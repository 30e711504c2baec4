/*
 * Stand-ins for the public testnet services that TestnetClient calls, which can't be reached
 * here: on one HTTP server on 127.0.0.1, an EVM JSON-RPC node each for Sepolia (/sepolia) and BSC
 * testnet (/bsc), the Bitcoin testnet address API (/btc), TRON Nile's getaccount (/tron) and
 * XRPL's account_info (/xrpl). Balances live in memory, seeded as "network:address" to an amount
 * in the chain's smallest unit. Start it on its own with the README's command; tests start it
 * in-process.
 */
package com.aries.localfive.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigInteger
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.crypto.Hash
import org.web3j.crypto.SignedRawTransaction
import org.web3j.crypto.TransactionDecoder
import org.web3j.utils.Numeric

class TestnetNodes(port: Int = 0, seed: Map<String, BigInteger> = emptyMap()) : AutoCloseable {
    private class RpcError(message: String) : Exception(message)

    /** "network:address" to a balance; EVM addresses are kept in lower case. */
    private val balances = mutableMapOf<String, BigInteger>()
    private val nonces = mutableMapOf<String, BigInteger>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/sepolia") { answer(it) { body -> evm("sepolia", BigInteger.valueOf(11_155_111), JSONObject(body)) } }
        server.createContext("/bsc") { answer(it) { body -> evm("bsc", BigInteger.valueOf(97), JSONObject(body)) } }
        server.createContext("/btc/address/") { exchange ->
            answer(exchange) {
                val satoshi = balance("btc:" + exchange.requestURI.path.removePrefix("/btc/address/"))
                fun stats(funded: BigInteger) = JSONObject().put("funded_txo_sum", funded).put("spent_txo_sum", 0)
                JSONObject().put("chain_stats", stats(satoshi)).put("mempool_stats", stats(BigInteger.ZERO))
            }
        }
        server.createContext("/tron/wallet/getaccount") {
            answer(it) { body ->
                val key = "tron:" + JSONObject(body).getString("address")
                // An address never funded has no account: the node answers an empty object.
                if (key in balances) JSONObject().put("balance", balance(key)) else JSONObject()
            }
        }
        server.createContext("/xrpl") {
            answer(it) { body ->
                val key = "xrpl:" + JSONObject(body).getJSONArray("params").getJSONObject(0).getString("account")
                val result = if (key in balances) {
                    JSONObject().put("account_data", JSONObject().put("Balance", balance(key).toString())).put("status", "success")
                } else {
                    JSONObject().put("error", "actNotFound").put("status", "error")
                }
                JSONObject().put("result", result)
            }
        }
        seed.forEach { (key, amount) -> fund(key.substringBefore(':'), key.substringAfter(':'), amount) }
        server.start()
    }

    /** Sets an address's balance on one network: sepolia, bsc, btc, tron or xrpl. */
    @Synchronized
    fun fund(network: String, address: String, amount: BigInteger) {
        balances["$network:" + if (network == "sepolia" || network == "bsc") address.lowercase() else address] = amount
    }

    override fun close() = server.stop(0)

    private fun balance(key: String) = balances[key] ?: BigInteger.ZERO

    private fun evm(network: String, chainId: BigInteger, request: JSONObject): JSONObject {
        val params = request.optJSONArray("params") ?: JSONArray()
        fun account() = "$network:" + params.getString(0).lowercase()
        val result = when (request.getString("method")) {
            "eth_chainId" -> chainId
            "eth_gasPrice" -> GAS_PRICE
            "eth_getBalance" -> balance(account())
            "eth_getTransactionCount" -> nonces[account()] ?: BigInteger.ZERO
            "eth_estimateGas" -> TRANSFER_GAS
            "eth_sendRawTransaction" -> return try {
                reply(request, send(network, chainId, params.getString(0)))
            } catch (rejected: RpcError) {
                error(request, rejected.message.orEmpty())
            }
            else -> return error(request, "method not found")
        }
        return reply(request, Numeric.toHexStringWithPrefix(result))
    }

    /** Checks and applies a signed legacy value transfer; answers its hash or a JSON-RPC error. */
    private fun send(network: String, chainId: BigInteger, raw: String): String {
        val transaction = TransactionDecoder.decode(raw) as? SignedRawTransaction ?: throw RpcError("transaction is not signed")
        if (transaction.chainId != chainId.toLong()) throw RpcError("invalid chain id")
        val sender = "$network:" + (runCatching { transaction.from }.getOrNull() ?: throw RpcError("invalid signature"))
        if (transaction.nonce != (nonces[sender] ?: BigInteger.ZERO)) throw RpcError("nonce too low or too high")
        val fee = transaction.gasPrice * TRANSFER_GAS
        if (balance(sender) < transaction.value + transaction.gasPrice * transaction.gasLimit) {
            throw RpcError("insufficient funds for gas * price + value")
        }
        val recipient = "$network:" + transaction.to.lowercase()
        balances[sender] = balance(sender) - transaction.value - fee
        balances[recipient] = balance(recipient) + transaction.value
        nonces[sender] = transaction.nonce + BigInteger.ONE
        return Hash.sha3(raw)
    }

    private fun reply(request: JSONObject, result: String) = JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id")).put("result", result)

    private fun error(request: JSONObject, message: String) = JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"))
        .put("error", JSONObject().put("code", -32000).put("message", message))

    private fun answer(exchange: HttpExchange, handler: (String) -> JSONObject) {
        val bytes = synchronized(this) { handler(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) }.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        private val GAS_PRICE = BigInteger.valueOf(2_000_000_000)
        private val TRANSFER_GAS = BigInteger.valueOf(21_000)

        /** Runs the nodes on their own: a port, then seeds such as sepolia:0xabc…=1000000000000000000. */
        @JvmStatic
        fun main(args: Array<String>) {
            val seed = args.drop(1).associate { it.substringBefore('=') to BigInteger(it.substringAfter('=')) }
            val nodes = TestnetNodes(args.getOrNull(0)?.toInt() ?: 8545, seed)
            println("Testnet stand-ins on ${nodes.baseUrl}: /sepolia /bsc /btc /tron /xrpl")
        }
    }
}
