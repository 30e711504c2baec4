/*
 * Stand-in for the app's own account, backup and update service (/v1/auth, /v1/wallets,
 * /v1/wallets/{id}/backups, /v1/updates), which can't be had here: one small HTTP server on
 * 127.0.0.1 keeping its state in memory, written from AccountApiClient, BackupApiClient and
 * AppUpdates. Start it on its own with the README's command; tests start it in-process.
 */
package com.aries.localfive.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

class AccountService(private val port: Int = 8787) : AutoCloseable {
    private class Account(val id: String, val displayName: String, val createdAt: String, val salt: ByteArray, val hash: ByteArray)
    private class Session(val accountId: String, val expiresAt: Instant)
    private class Wallet(val id: String, val accountId: String, var json: JSONObject)
    private class Backup(val envelope: JSONObject, val createdAt: String, val sha256: String)
    private class Release(val json: JSONObject, val file: File)
    private class Failure(val status: Int, val code: String, message: String) : Exception(message)

    private val server = HttpServer.create()
    private var started = false
    private val accounts = mutableMapOf<String, Account>()
    private val sessions = mutableMapOf<String, Session>()
    private val collectionRevisions = mutableMapOf<String, Int>()
    private val wallets = linkedMapOf<String, Wallet>()
    private val backups = mutableMapOf<String, MutableList<Backup>>()
    private var release: Release? = null
    private val random = SecureRandom()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
    }

    fun start() = apply {
        server.bind(InetSocketAddress("127.0.0.1", port), 0)
        server.start()
        started = true
    }

    override fun close() {
        if (started) server.stop(0)
        started = false
    }

    /** Publishes an APK as the latest android-debug release; its bytes are read again at each download. */
    @Synchronized
    fun publish(apk: File, version: String, build: Long, notes: String) {
        val sha256 = sha256(apk.readBytes())
        release = Release(
            JSONObject().put("platform", "android-debug").put("version", version).put("build", build).put("notes", notes)
                .put("size", apk.length()).put("sha256", sha256).put("downloadPath", "/v1/updates/files/$sha256.apk"),
            apk,
        )
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }
            val route = "${exchange.requestMethod} $path"
            when {
                route == "GET /v1/updates/android-debug/latest" ->
                    release?.let { reply(exchange, 200, it.json) } ?: reply(exchange, 204, null)
                route == "GET " + release?.json?.getString("downloadPath") ->
                    send(exchange, 200, checkNotNull(release).file.readBytes(), "application/vnd.android.package-archive")
                route == "POST /v1/auth/register" -> reply(exchange, 200, register(JSONObject(body)))
                route == "POST /v1/auth/login" -> reply(exchange, 200, login(JSONObject(body)))
                route == "POST /v1/auth/logout" -> {
                    session(exchange)
                    sessions.remove(token(exchange))
                    reply(exchange, 200, JSONObject())
                }
                route == "GET /v1/wallets" -> reply(exchange, 200, collection(session(exchange).accountId))
                route == "POST /v1/wallets" -> reply(exchange, 200, createWallet(session(exchange).accountId, JSONObject(body)))
                else -> walletRoute(exchange, path.removePrefix("/v1/wallets/").split('/'), body)
            }
        } catch (failure: Failure) {
            reply(exchange, failure.status, JSONObject().put("error", JSONObject().put("code", failure.code).put("message", failure.message)))
        } catch (error: Exception) {
            reply(exchange, 400, JSONObject().put("error", JSONObject().put("code", "BAD_REQUEST").put("message", error.toString())))
        }
    }

    private fun walletRoute(exchange: HttpExchange, parts: List<String>, body: String) {
        if (!exchange.requestURI.path.startsWith("/v1/wallets/")) throw Failure(404, "NOT_FOUND", "未找到")
        val accountId = session(exchange).accountId
        // Another account's wallet is answered as missing.
        val wallet = wallets[parts[0]]?.takeIf { it.accountId == accountId } ?: throw Failure(404, "WALLET_NOT_FOUND", "钱包不存在")
        val history = backups.getOrPut(wallet.id) { mutableListOf() }
        when {
            parts.size == 1 && exchange.requestMethod == "PATCH" -> reply(exchange, 200, renameWallet(wallet, JSONObject(body)))
            parts.size == 2 && parts[1] == "backups" && exchange.requestMethod == "GET" -> {
                if (history.isEmpty()) throw Failure(404, "BACKUP_NOT_FOUND", "没有备份")
                val versions = JSONArray()
                history.forEachIndexed { index, backup -> versions.put(summary(wallet.id, index + 1, backup)) }
                reply(exchange, 200, JSONObject().put("latestRevision", history.size).put("versions", versions))
            }
            parts.size == 2 && parts[1] == "backups" && exchange.requestMethod == "POST" -> {
                val request = JSONObject(body)
                if (request.getInt("expectedRevision") != history.size || history.size >= MAX_BACKUPS) {
                    throw Failure(409, "BACKUP_CONFLICT", "备份版本冲突")
                }
                val envelope = request.getJSONObject("envelope")
                if (envelope.getString("walletId") != wallet.id || envelope.getString("accountId") != accountId ||
                    envelope.getLong("revision") != history.size + 1L
                ) {
                    throw Failure(400, "BACKUP_ENVELOPE_INVALID", "备份内容与钱包不符")
                }
                val backup = Backup(envelope, Instant.now().toString(), sha256(canonical(envelope).toByteArray(Charsets.UTF_8)))
                history += backup
                reply(exchange, 200, summary(wallet.id, history.size, backup))
            }
            parts.size == 3 && parts[1] == "backups" && exchange.requestMethod == "GET" -> {
                val backup = history.getOrNull((parts[2].toIntOrNull() ?: 0) - 1) ?: throw Failure(404, "BACKUP_NOT_FOUND", "没有该备份")
                reply(exchange, 200, JSONObject().put("envelope", backup.envelope).put("createdAt", backup.createdAt).put("sha256", backup.sha256))
            }
            else -> throw Failure(404, "NOT_FOUND", "未找到")
        }
    }

    private fun register(request: JSONObject): JSONObject {
        val identifier = request.getString("identifier")
        if (identifier in accounts) throw Failure(409, "IDENTIFIER_TAKEN", "该账号已被注册")
        val salt = ByteArray(16).also(random::nextBytes)
        val account = Account(UUID.randomUUID().toString(), request.getString("displayName"), Instant.now().toString(), salt,
            hash(request.getString("password"), salt))
        accounts[identifier] = account
        return newSession(account, request.getInt("sessionDurationDays"))
    }

    private fun login(request: JSONObject): JSONObject {
        val account = accounts[request.getString("identifier")]
        if (account == null || !MessageDigest.isEqual(account.hash, hash(request.getString("password"), account.salt))) {
            throw Failure(401, "INVALID_CREDENTIALS", "账号或密码错误")
        }
        return newSession(account, request.getInt("sessionDurationDays"))
    }

    private fun newSession(account: Account, days: Int): JSONObject {
        val token = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val expiresAt = Instant.now().plus(days.toLong(), ChronoUnit.DAYS)
        sessions[token] = Session(account.id, expiresAt)
        return JSONObject()
            .put("account", JSONObject().put("accountId", account.id).put("displayName", account.displayName).put("createdAt", account.createdAt))
            .put("sessionToken", token)
            .put("expiresAt", expiresAt.toString())
    }

    private fun token(exchange: HttpExchange) = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")

    private fun session(exchange: HttpExchange): Session =
        sessions[token(exchange)]?.takeIf { it.expiresAt.isAfter(Instant.now()) } ?: throw Failure(401, "SESSION_INVALID", "登录已失效")

    private fun collection(accountId: String): JSONObject {
        val list = JSONArray()
        wallets.values.filter { it.accountId == accountId }.forEach { list.put(it.json) }
        return JSONObject().put("accountId", accountId).put("revision", collectionRevisions[accountId] ?: 0).put("wallets", list)
    }

    private fun createWallet(accountId: String, request: JSONObject): JSONObject {
        val revision = collectionRevisions[accountId] ?: 0
        if (request.getInt("expectedRevision") != revision) throw Failure(409, "REVISION_CONFLICT", "钱包列表已被更新")
        val wallet = Wallet(UUID.randomUUID().toString(), accountId, walletJson(request).put("revision", 1))
        wallet.json.put("walletId", wallet.id)
        wallets[wallet.id] = wallet
        collectionRevisions[accountId] = revision + 1
        return wallet.json
    }

    private fun renameWallet(wallet: Wallet, request: JSONObject): JSONObject {
        val revision = wallet.json.getInt("revision")
        if (request.getInt("expectedRevision") != revision) throw Failure(409, "REVISION_CONFLICT", "钱包已被更新")
        wallet.json = JSONObject(wallet.json.toString()).put("displayName", request.getString("displayName")).put("revision", revision + 1)
        return wallet.json
    }

    private fun walletJson(request: JSONObject) = JSONObject()
        .put("displayName", request.getString("displayName"))
        .put("source", request.getString("source"))
        .put("accounts", request.getJSONArray("accounts"))
        .put("sortOrder", request.getInt("sortOrder"))

    private fun summary(walletId: String, revision: Int, backup: Backup) =
        JSONObject().put("walletId", walletId).put("revision", revision).put("createdAt", backup.createdAt).put("sha256", backup.sha256)

    private fun reply(exchange: HttpExchange, status: Int, json: JSONObject?) =
        send(exchange, status, json?.toString()?.toByteArray(Charsets.UTF_8), "application/json")

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray?, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes == null) -1 else bytes.size.toLong())
        bytes?.let { exchange.responseBody.use { out -> out.write(it) } }
        exchange.close()
    }

    companion object {
        private const val MAX_BACKUPS = 20

        /** The envelope rewritten in the fixed key order that BackupApiClient.canonical documents. */
        fun canonical(envelope: JSONObject): String {
            val kdf = envelope.getJSONObject("kdf")
            fun text(json: JSONObject, key: String) = JSONObject.quote(json.getString(key))
            return "{\"accountId\":${text(envelope, "accountId")},\"walletId\":${text(envelope, "walletId")}," +
                "\"revision\":${envelope.getLong("revision")},\"version\":${envelope.getInt("version")}," +
                "\"format\":${text(envelope, "format")},\"kdf\":{\"name\":${text(kdf, "name")},\"version\":${kdf.getInt("version")}," +
                "\"memoryKiB\":${kdf.getInt("memoryKiB")},\"iterations\":${kdf.getInt("iterations")}," +
                "\"parallelism\":${kdf.getInt("parallelism")}},\"cipher\":${text(envelope, "cipher")}," +
                "\"salt\":${text(envelope, "salt")},\"nonce\":${text(envelope, "nonce")},\"ciphertext\":${text(envelope, "ciphertext")}}"
        }

        private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        private fun hash(password: String, salt: ByteArray): ByteArray =
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 120_000, 256)).encoded

        /** Runs the service on its own: optional port (8787), then optional APK, version, build and notes to publish. */
        @JvmStatic
        fun main(args: Array<String>) {
            val service = AccountService(args.getOrNull(0)?.toInt() ?: 8787).start()
            if (args.size >= 5) service.publish(File(args[1]), args[2], args[3].toLong(), args[4])
            println("Account, backup and update service stand-in on ${service.baseUrl}")
        }
    }
}
