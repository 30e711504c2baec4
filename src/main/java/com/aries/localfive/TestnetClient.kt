/*
 * Reads testnet balances for BTC, ETH, BNB, TRX and XRP accounts over HTTP, and prepares and
 * broadcasts native EVM transfers on the ETH and BNB networks. fetchBalance picks a per-chain
 * reader by account symbol. Each reader goes through rpc, get or postJson into request. For a
 * transfer, prepareEvmTransfer must run first: it validates the input, checks the node's chain ID
 * and queries the node to build an EvmTransferPlan, and the caller signs that plan and passes the
 * bytes to broadcastEvm. Amounts stay as integer base units in BigInteger and only formatUnits
 * turns them into decimal text.
 */
package com.aries.localfive

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * The endpoints default to the public testnet services; a run can point them elsewhere.
 */
class TestnetClient(
    private val btcApi: String = BTC_API,
    private val xrpTestnetRpc: String = XRP_TESTNET_RPC,
    private val tronNileApi: String = TRON_NILE_API,
    private val sepoliaRpcUrl: String = "https://ethereum-sepolia-rpc.publicnode.com",
    private val bscTestnetRpcUrl: String = "https://bsc-testnet-dataseed.bnbchain.org",
) {
    /**
     * Never throws: any exception from a reader, including the one for an unsupported symbol,
     * becomes a ChainBalance with a null amount and the exception's message, or a generic message
     * when that one is blank.
     */
    fun fetchBalance(account: ChainAccount): ChainBalance =
        runCatching {
            when (account.symbol) {
                "BTC" -> btcBalance(account)
                "ETH", "BNB" -> evmBalance(account)
                "TRX" -> tronBalance(account)
                "XRP" -> xrpBalance(account)
                else -> error("不支持的网络")
            }
        }.fold(
            onSuccess = { ChainBalance(account.symbol, it) },
            onFailure = { ChainBalance(account.symbol, null, userMessage(it)) }
        )

    /**
     * Failed checks throw with a user-facing message, from require, check or error, so a caller
     * can show the message directly; network failures propagate too.
     */
    fun prepareEvmTransfer(account: ChainAccount, toAddress: String, amountText: String): EvmTransferPlan {
        require(account.symbol == "ETH" || account.symbol == "BNB") {
            "该网络尚未开放转账"
        }
        // Accepts only a 0x prefix plus 40 hex digits in any case; no checksum is verified here.
        require(Regex("^0x[0-9a-fA-F]{40}$").matches(toAddress)) {
            "收款地址格式不正确"
        }
        val amount = amountText.trim().toBigDecimalOrNull()
            ?: error("金额格式不正确")
        require(amount > BigDecimal.ZERO) { "转账金额必须大于 0" }
        // A negative scale, as from 1E+3, counts as zero decimals; more than 18 decimals cannot be
        // expressed in wei and would make toBigIntegerExact below throw.
        require(amount.scale().coerceAtLeast(0) <= 18) { "最多支持 18 位小数" }

        val config = evmConfig(account.symbol)
        // Compared before the other queries, so an endpoint serving another chain fails here
        // instead of supplying a nonce and balance from the wrong network.
        val remoteChainId = rpcHex(config.rpcUrl, "eth_chainId")
        check(remoteChainId == config.chainId) {
            "节点 Chain ID 不匹配：期望 ${config.chainId}，实际 $remoteChainId"
        }

        // Exact because the scale check leaves no fractional wei; for example 0.5 becomes
        // 500000000000000000.
        val amountWei = amount.movePointRight(18).toBigIntegerExact()
        // The pending tag counts transactions not yet mined, so a second transfer prepared before
        // the first confirms gets the next nonce.
        val nonce = rpcHex(config.rpcUrl, "eth_getTransactionCount", account.address, "pending")
        val gasPrice = rpcHex(config.rpcUrl, "eth_gasPrice")
        val balanceWei = rpcHex(config.rpcUrl, "eth_getBalance", account.address, "latest")
        // A first check using the 21000 gas floor, so an underfunded account gets a clear message
        // before eth_estimateGas is called; at a gas price of 2 gwei the minimum fee is 42000
        // gwei.
        val minimumFeeWei = gasPrice * BigInteger.valueOf(21_000)
        require(balanceWei >= amountWei + minimumFeeWei) {
            val asset = if (account.symbol == "ETH") "Sepolia ETH" else "tBNB"
            "测试币余额不足：当前 ${formatUnits(balanceWei, 18)} $asset；发送 ${amount.stripTrailingZeros().toPlainString()} ${account.symbol} 至少还需约 ${formatUnits(minimumFeeWei, 18)} ${account.symbol} 网络费"
        }

        // The estimate is raised to at least 21000 and then must not exceed 100000; anything
        // higher is rejected as abnormal for a native transfer.
        val gasLimit = rpcHex(
            config.rpcUrl,
            "eth_estimateGas",
            JSONObject()
                .put("from", account.address)
                .put("to", toAddress)
                .put("value", toHexQuantity(amountWei))
        ).max(BigInteger.valueOf(21_000))
        require(gasLimit <= BigInteger.valueOf(100_000)) {
            "原生转账 Gas Limit 异常：$gasLimit"
        }
        // Repeats the balance check with the estimated gas limit, which may exceed 21000, so the
        // plan's fee is the cost at this gas price.
        val feeWei = gasPrice * gasLimit
        require(balanceWei >= amountWei + feeWei) {
            "测试币余额不足：金额与预计网络费合计 ${formatUnits(amountWei + feeWei, 18)} ${account.symbol}"
        }

        // The plan keeps chainId so broadcastEvm can confirm it still matches the configured
        // network for the symbol.
        return EvmTransferPlan(
            account,
            toAddress,
            amount.stripTrailingZeros().toPlainString(),
            amountWei,
            nonce,
            gasPrice,
            gasLimit,
            feeWei,
            config.chainId
        )
    }

    /**
     * The hash the node returns becomes both the txId and the end of the explorer link.
     */
    fun broadcastEvm(plan: EvmTransferPlan, signedTransaction: ByteArray): BroadcastResult {
        require(signedTransaction.isNotEmpty()) { "签名结果为空" }
        val config = evmConfig(plan.account.symbol)
        check(plan.chainId == config.chainId) { "广播前 Chain ID 校验失败" }
        val response = rpc(config.rpcUrl, "eth_sendRawTransaction", "0x${signedTransaction.toHex()}")
        val txId = response.getString("result")
        return BroadcastResult(txId, "${config.explorerBaseUrl}$txId")
    }

    fun feeDisplay(plan: EvmTransferPlan): String =
        "${formatUnits(plan.feeWei, 18)} ${plan.account.symbol}"

    /**
     * Confirmed plus unconfirmed funds: funded minus spent outputs in chain_stats plus the same
     * difference in mempool_stats, so an unconfirmed spend lowers the balance at once.
     */
    private fun btcBalance(account: ChainAccount): String {
        val root = JSONObject(get("$btcApi/address/${account.address}"))
        val chain = root.getJSONObject("chain_stats")
        val mempool = root.getJSONObject("mempool_stats")
        val satoshi = chain.getLong("funded_txo_sum") - chain.getLong("spent_txo_sum") +
            mempool.getLong("funded_txo_sum") - mempool.getLong("spent_txo_sum")
        return "${formatUnits(BigInteger.valueOf(satoshi), 8)} tBTC"
    }

    private fun evmBalance(account: ChainAccount): String {
        val config = evmConfig(account.symbol)
        val wei = rpcHex(config.rpcUrl, "eth_getBalance", account.address, "latest")
        val unit = if (account.symbol == "BNB") "tBNB" else "Sepolia ETH"
        return "${formatUnits(wei, 18)} $unit"
    }

    private fun tronBalance(account: ChainAccount): String {
        val body = JSONObject()
            .put("address", account.address)
            .put("visible", true)
            .toString()
        val response = JSONObject(postJson("$tronNileApi/wallet/getaccount", body))
        // When the response has no balance field, optLong yields 0; TRX uses 6 decimals.
        return "${formatUnits(BigInteger.valueOf(response.optLong("balance", 0)), 6)} TRX"
    }

    private fun xrpBalance(account: ChainAccount): String {
        val response = rpc(
            xrpTestnetRpc,
            "account_info",
            JSONObject()
                .put("account", account.address)
                .put("ledger_index", "validated")
        ).getJSONObject("result")
        // An unknown XRPL account is reported as actNotFound inside result, not as a top-level
        // error, so it is shown as zero rather than as a failure.
        if (response.optString("error") == "actNotFound") return "0 XRP"
        check(response.optString("status") == "success") {
            response.optString("error_message", "XRPL 查询失败")
        }
        // Balance is a decimal string of drops, with 6 decimal places per XRP.
        val drops = BigInteger(response.getJSONObject("account_data").getString("Balance"))
        return "${formatUnits(drops, 6)} XRP"
    }

    private fun rpcHex(url: String, method: String, vararg params: Any): BigInteger {
        // An empty 0x quantity is read as zero; a missing result makes getString throw.
        val hex = rpc(url, method, *params).getString("result").removePrefix("0x").ifEmpty { "0" }
        return BigInteger(hex, 16)
    }

    /**
     * Sends one JSON-RPC 2.0 call with a fixed id and throws the node's error message when the
     * reply has an error member, so callers only receive replies without one.
     */
    private fun rpc(url: String, method: String, vararg params: Any): JSONObject {
        val body = JSONObject()
            .put("jsonrpc", "2.0")
            .put("id", 1)
            .put("method", method)
            .put("params", JSONArray(params.toList()))
            .toString()
        return JSONObject(postJson(url, body)).also {
            if (it.has("error")) error(it.getJSONObject("error").optString("message", "节点返回错误"))
        }
    }

    private fun get(url: String): String = request(url, "GET", null, null)

    private fun postJson(url: String, body: String): String =
        request(url, "POST", body, "application/json")

    /**
     * Non-2xx statuses are read from the error stream and thrown with at most 160 characters of
     * the body; finally disconnects even when writing or reading throws.
     */
    private fun request(url: String, method: String, body: String?, contentType: String?): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "LocalFive-Wallet/0.3-testnet")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType ?: "text/plain")
                connection.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }
            }
            val status = connection.responseCode
            val responseBody = (if (status in 200..299) connection.inputStream else connection.errorStream)
                .bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
            if (status !in 200..299) error("节点 HTTP $status：${responseBody.take(160)}")
            responseBody
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Shifts the integer by decimals places and truncates toward zero to at most 8 places;
     * 123456789012345678901 with 18 decimals gives 123.45678901.
     */
    private fun formatUnits(value: BigInteger, decimals: Int): String =
        BigDecimal(value, decimals)
            .setScale(8.coerceAtMost(decimals), RoundingMode.DOWN)
            .stripTrailingZeros()
            .toPlainString()

    private fun userMessage(error: Throwable): String =
        error.message?.takeIf { it.isNotBlank() } ?: "测试网节点暂时不可用"

    /**
     * Masking with 0xff drops the sign of negative bytes, so each byte prints as exactly two
     * lowercase hex digits.
     */
    private fun ByteArray.toHex(): String =
        joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }

    /**
     * No zero padding, so zero becomes 0x0.
     */
    private fun toHexQuantity(value: BigInteger): String = "0x${value.toString(16)}"

    /**
     * Only ETH and BNB have a config; any other symbol throws, which the symbol check in
     * prepareEvmTransfer rules out first.
     */
    private fun evmConfig(symbol: String): EvmConfig = when (symbol) {
        "ETH" -> EvmConfig(
            rpcUrl = sepoliaRpcUrl,
            chainId = BigInteger.valueOf(11_155_111),
            explorerBaseUrl = "https://sepolia.etherscan.io/tx/"
        )
        "BNB" -> EvmConfig(
            rpcUrl = bscTestnetRpcUrl,
            chainId = BigInteger.valueOf(97),
            explorerBaseUrl = "https://testnet.bscscan.com/tx/"
        )
        else -> error("Unsupported EVM symbol")
    }

    private data class EvmConfig(
        val rpcUrl: String,
        val chainId: BigInteger,
        val explorerBaseUrl: String
    )

    /**
     * Default endpoints the constructor uses for the BTC, XRP and TRX readers.
     */
    companion object {
        private const val BTC_API = "https://blockstream.info/testnet/api"
        private const val XRP_TESTNET_RPC = "https://s.altnet.rippletest.net:51234/"
        private const val TRON_NILE_API = "https://nile.trongrid.io"
    }
}
