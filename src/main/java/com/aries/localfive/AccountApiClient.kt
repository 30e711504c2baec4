/*
 * Wraps a JSON-over-HTTP account service. Register and login build credential bodies and go
 * through authenticate, which turns the reply into a checked session. The wallet calls send the
 * session token as a bearer header and parse the wallet objects that come back. Every call passes
 * through request, which opens one connection, writes the optional body and maps any failure into
 * AccountApiException. Wallet writes send an expectedRevision, taken from the caller on create and
 * from the wallet's own revision on update.
 */
package com.aries.localfive

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class AccountApiClient(private val baseUrl: String = "http://10.0.2.2:8787") {
    init {
        val url = URL(baseUrl)
        // Bare origin only; plain HTTP is allowed just for local/emulator hosts.
        require(
            url.userInfo == null &&
                url.query == null &&
                url.ref == null &&
                (url.path == "" || url.path == "/") &&
                (
                    url.protocol == "https" ||
                        (url.protocol == "http" && url.host in setOf("10.0.2.2", "127.0.0.1", "localhost"))
                    )
        )
    }

    fun register(
        displayName: String,
        identifier: String,
        password: String,
        sessionDurationDays: Int,
    ): UnifiedAccountSession {
        val body = JSONObject()
            .put("displayName", displayName)
            .put("identifier", identifier)
            .put("password", password)
            .put("sessionDurationDays", sessionDurationDays)
        // Register and login share authenticate; register's body differs only by the extra
        // displayName.
        return authenticate("/v1/auth/register", body)
    }

    fun login(
        identifier: String,
        password: String,
        sessionDurationDays: Int,
    ): UnifiedAccountSession {
        val body = JSONObject()
            .put("identifier", identifier)
            .put("password", password)
            .put("sessionDurationDays", sessionDurationDays)
        return authenticate("/v1/auth/login", body)
    }

    fun logout(sessionToken: String) {
        // An empty JSON object is passed so that request still writes a body. Whatever the server
        // returns is discarded.
        request(path = "/v1/auth/logout", method = "POST", body = JSONObject(), sessionToken = sessionToken)
    }

    fun listWallets(sessionToken: String): SyncedWalletCollection {
        val response = request(
            path = "/v1/wallets",
            method = "GET",
            sessionToken = sessionToken,
        )
        return parseWalletCollection(response)
    }

    fun createWalletMetadata(
        sessionToken: String,
        displayName: String,
        source: String,
        accounts: List<PublicWalletAccount>,
        sortOrder: Int,
        expectedRevision: Int,
    ): SyncedWallet {
        val response = request(
            path = "/v1/wallets",
            method = "POST",
            body = walletPayload(
                displayName = displayName,
                source = source,
                accounts = accounts,
                sortOrder = sortOrder,
                expectedRevision = expectedRevision,
            ),
            sessionToken = sessionToken,
        )
        return parseWallet(response)
    }

    fun updateWalletMetadata(
        sessionToken: String,
        wallet: SyncedWallet,
        displayName: String,
    ): SyncedWallet {
        // Source, accounts and sortOrder are copied from the wallet unchanged, so only the display
        // name differs. The revision the wallet was read with is sent as expectedRevision.
        val response = request(
            path = "/v1/wallets/${wallet.walletId}",
            method = "PATCH",
            body = walletPayload(
                displayName = displayName,
                source = wallet.source,
                accounts = wallet.accounts,
                sortOrder = wallet.sortOrder,
                expectedRevision = wallet.revision,
            ),
            sessionToken = sessionToken,
        )
        return parseWallet(response)
    }

    private fun authenticate(
        path: String,
        body: JSONObject,
    ): UnifiedAccountSession {
        // No session token is passed, so these two calls go out without an Authorization header.
        val response = request(path = path, method = "POST", body = body)
        val accountJson = response.getJSONObject("account")
        val sessionToken = response.getString("sessionToken")
        // The token must be 32 to 256 characters long, so a 31-character token throws. This check
        // and any missing JSON field run outside request's catch, so they surface as
        // IllegalArgumentException or JSONException rather than AccountApiException.
        require(sessionToken.length in 32..256) { "服务器返回的登录会话无效" }
        val session = UnifiedAccountSession(
            sessionToken = sessionToken,
            expiresAt = response.getString("expiresAt"),
            account = UnifiedAccount(
                accountId = accountJson.getString("accountId"),
                displayName = accountJson.getString("displayName"),
                createdAt = accountJson.getString("createdAt"),
            ),
        )
        // A session that already reports itself expired is rejected here instead of being returned
        // to the caller.
        require(!session.isExpired()) { "服务器返回的登录会话已过期" }
        return session
    }

    private fun walletPayload(
        displayName: String,
        source: String,
        accounts: List<PublicWalletAccount>,
        sortOrder: Int,
        expectedRevision: Int,
    ): JSONObject {
        // The length is checked on the untrimmed name, but the trimmed one is sent. For example, "
        // ab  " passes with length 6 and goes out as "ab".
        require(displayName.isNotBlank() && displayName.length <= 40) {
            "钱包名称应为 1 至 40 个字符"
        }
        require(source == "created" || source == "imported") { "钱包来源无效" }
        require(accounts.isNotEmpty()) { "钱包至少需要一个公开地址" }
        return JSONObject()
            .put("displayName", displayName.trim())
            .put("source", source)
            .put(
                "accounts",
                JSONArray().apply {
                    // Accounts are written in list order.
                    accounts.forEach { account ->
                        put(
                            JSONObject()
                                .put("networkId", account.networkId)
                                .put("address", account.address)
                        )
                    }
                },
            )
            .put("sortOrder", sortOrder)
            .put("expectedRevision", expectedRevision)
    }

    /**
     * Parsed wallets are sorted by sortOrder in ascending order. sortedBy is stable, so wallets
     * with equal sortOrder keep the server's order.
     */
    private fun parseWalletCollection(response: JSONObject): SyncedWalletCollection {
        val walletsJson = response.getJSONArray("wallets")
        return SyncedWalletCollection(
            accountId = response.getString("accountId"),
            revision = response.getInt("revision"),
            wallets = List(walletsJson.length()) { index ->
                parseWallet(walletsJson.getJSONObject(index))
            }.sortedBy(SyncedWallet::sortOrder),
        )
    }

    /**
     * This parser serves both single-wallet replies from create and update and each element of a
     * collection.
     */
    private fun parseWallet(response: JSONObject): SyncedWallet {
        val accountsJson = response.getJSONArray("accounts")
        return SyncedWallet(
            walletId = response.getString("walletId"),
            displayName = response.getString("displayName"),
            source = response.getString("source"),
            accounts = List(accountsJson.length()) { index ->
                val account = accountsJson.getJSONObject(index)
                PublicWalletAccount(
                    networkId = account.getString("networkId"),
                    address = account.getString("address"),
                )
            },
            sortOrder = response.getInt("sortOrder"),
            revision = response.getInt("revision"),
        )
    }

    private fun request(
        path: String,
        method: String,
        body: JSONObject? = null,
        sessionToken: String? = null,
    ): JSONObject {
        // A fresh connection is opened for each call, and the finally block always disconnects it.
        val connection = URL("$baseUrl$path").openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = method
                connectTimeout = 10_000
                readTimeout = 10_000
                useCaches = false
                // Redirects are not followed, so a 3xx reply takes the non-2xx branch and becomes
                // an AccountApiException carrying that status.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                sessionToken?.let { setRequestProperty("Authorization", "Bearer $it") }
            }
            if (body != null) {
                connection.doOutput = true
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                try {
                    // use closes the output stream once the bytes are written.
                    connection.outputStream.use { it.write(bytes) }
                } finally {
                    // Wipe the serialized body, which may hold credentials.
                    bytes.fill(0)
                }
            }

            // Reading responseCode completes the exchange. Network failures here or during the
            // write reach the generic catch below.
            val statusCode = connection.responseCode
            // errorStream can be null. The safe calls and orEmpty then leave responseText as "".
            val responseText = (
                if (statusCode in 200..299) connection.inputStream else connection.errorStream
                )?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (statusCode !in 200..299) {
                // The error body is read as {"error":{"code","message"}}. Anything else yields
                // null and the defaults apply, so a 500 with an HTML body gives
                // ACCOUNT_SERVICE_ERROR and "账号服务返回错误 500".
                val error = runCatching {
                    JSONObject(responseText).getJSONObject("error")
                }.getOrNull()
                throw AccountApiException(
                    statusCode = statusCode,
                    errorCode = error?.optString("code").orEmpty().ifBlank {
                        "ACCOUNT_SERVICE_ERROR"
                    },
                    message = error?.optString("message").orEmpty().ifBlank {
                        "账号服务返回错误 $statusCode"
                    },
                )
            }
            // A blank success body becomes an empty object. Invalid JSON throws here and is
            // reported below as the service being unavailable.
            return if (responseText.isBlank()) JSONObject() else JSONObject(responseText)
        } catch (error: AccountApiException) {
            // This rethrow keeps the service's own error from being relabelled by the generic
            // catch that follows.
            throw error
        } catch (_: Exception) {
            // A statusCode of 0 marks that no usable HTTP reply was obtained: a connection,
            // timeout or parse failure.
            throw AccountApiException(
                statusCode = 0,
                errorCode = "ACCOUNT_SERVICE_UNAVAILABLE",
                message = "无法连接钱包账号服务，请检查网络或稍后重试。",
            )
        } finally {
            connection.disconnect()
        }
    }
}
