/*
 * Exchanges encrypted wallet backups with an HTTP backup service. It can list a wallet's revision
 * history, upload a backup as the next revision, and download one chosen revision. Every public
 * call goes through request, which checks the wallet id, sends the session bearer token, caps both
 * bodies at 65536 bytes, turns error statuses into codes and parses JSON. guard runs before,
 * during and after network steps, so the caller's assertCurrent check or session expiry can abort
 * a call midway. Each response must have an exact key set and must agree with a SHA-256 digest of
 * a canonical JSON form of the backup.
 */
package com.aries.localfive

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Instant
import org.json.JSONObject

class BackupApiClient(private val session: UnifiedAccountSession, private val assertCurrent: () -> Unit,
    private val baseUrl: String = "http://10.0.2.2:8787") {
    init {
        // Only a bare origin is accepted; plain http is limited to local development hosts.
        val u = URL(baseUrl)
        require(u.userInfo == null && u.query == null && u.ref == null && u.path in listOf("", "/") &&
            (u.protocol == "https" || (u.protocol == "http" && u.host in listOf("10.0.2.2", "127.0.0.1", "localhost"))))
    }
    /**
     * The server must return exactly latestRevision and versions, with at most 20 rows numbered 1
     * to n, where n equals latestRevision. For example, three rows must carry revisions 1, 2 and
     * 3, with latestRevision 3.
     */
    fun history(walletId: String): List<BackupSummary> {
        val body = request(walletId = walletId)
        fields(body, setOf("latestRevision", "versions"))
        val rows = body.getJSONArray("versions")
        require(rows.length() <= MAX_BACKUP_VERSIONS && body.getLong("latestRevision") == rows.length().toLong())
        return (0 until rows.length()).map {
            val item = summary(rows.getJSONObject(it))
            require(item.walletId == walletId && item.revision == it + 1L)
            item
        }
    }

    /**
     * previous is the last revision the caller saw, and the backup must be bound to previous + 1,
     * so previous 0 gives revision 1. expectedRevision lets the server answer 409, which becomes
     * BACKUP_CONFLICT.
     */
    fun upload(value: PortableBackup, previous: Long, confirmed: Boolean): BackupSummary {
        if (!confirmed) throw IllegalArgumentException("BACKUP_CONSENT_REQUIRED")
        require(value.binding.accountId == session.account.accountId && value.binding.revision == previous + 1)
        val response = summary(request(value.binding.walletId, body =
            JSONObject().put("expectedRevision", previous).put("envelope", toJson(value))))
        // This checks again after the network call, so a session that expired or became stale
        // during the upload rejects the result.
        guard()
        require(response.walletId == value.binding.walletId && response.revision == value.binding.revision &&
            response.sha256 == digest(value))
        return response
    }

    /**
     * The envelope is accepted only if its binding, sha256 and createdAt match the summary taken
     * from history, and if the digest computed here matches as well.
     */
    fun download(expected: BackupSummary): PortableBackup {
        val body = request(expected.walletId, "/${expected.revision}"); fields(body, setOf("envelope", "createdAt", "sha256"))
        val value = fromJson(body.getJSONObject("envelope"))
        require(value.binding == BackupBinding(session.account.accountId, expected.walletId, expected.revision) &&
            body.getString("sha256") == expected.sha256 && body.getString("createdAt") == expected.createdAt &&
            digest(value) == expected.sha256) { "BACKUP_RESPONSE_INVALID" }
        guard(); return value
    }

    /**
     * The request is a GET when body is null and a POST otherwise. The wallet id must be 36 hex
     * digits or hyphens before it is put into the URL path.
     */
    private fun request(walletId: String, suffix: String = "", body: JSONObject? = null): JSONObject {
        require(walletId.matches(Regex("[0-9a-fA-F-]{36}"))) { "BACKUP_BINDING_INVALID" }; guard()
        val connection = URL("$baseUrl/v1/wallets/$walletId/backups$suffix").openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so a 3xx status falls into the error branch as
            // BACKUP_SERVICE_ERROR.
            connection.connectTimeout = 10_000; connection.readTimeout = 10_000; connection.instanceFollowRedirects = false
            connection.useCaches = false; connection.requestMethod = if (body == null) "GET" else "POST"
            connection.setRequestProperty("Authorization", "Bearer ${session.sessionToken}")
            connection.setRequestProperty("Content-Type", "application/json")
            if (body != null) {
                // Fixed-length streaming sends the exact byte count, which has already been
                // checked against the cap.
                val bytes = body.toString().toByteArray(StandardCharsets.UTF_8); require(bytes.size <= MAX_BACKUP_ENVELOPE_BYTES)
                connection.doOutput = true; connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val status = connection.responseCode; guard()
            if (status !in 200..299) throw IllegalStateException(when (status) {
                401 -> "BACKUP_SESSION_EXPIRED"; 404 -> "BACKUP_NO_HISTORY"; 409 -> "BACKUP_CONFLICT"; else -> "BACKUP_SERVICE_ERROR"
            })
            // The response is read in 4096-byte chunks and rejected as soon as the total would
            // pass 65536 bytes, so an oversized body fails before it is fully buffered.
            val bytes = connection.inputStream.use { stream ->
                val output = ByteArrayOutputStream(); val buffer = ByteArray(4096)
                while (true) {
                    val read = stream.read(buffer); guard(); if (read < 0) break
                    require(output.size() + read <= MAX_BACKUP_ENVELOPE_BYTES) { "BACKUP_RESPONSE_TOO_LARGE" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }; guard()
            return JSONObject(String(bytes, StandardCharsets.UTF_8))
        } finally { connection.disconnect() }
    }

    /**
     * The caller's assertCurrent runs first, and the session expiry check follows.
     */
    private fun guard() { assertCurrent(); if (session.isExpired()) throw IllegalStateException("BACKUP_SESSION_EXPIRED") }

    companion object {
        private const val MAX_BACKUP_VERSIONS = 20
        private const val MAX_BACKUP_ENVELOPE_BYTES = 65536

        /**
         * A missing key and an extra key both fail, because the key set must equal expected
         * exactly.
         */
        private fun fields(value: JSONObject, expected: Set<String>) {
            require(value.keys().asSequence().toSet() == expected) { "BACKUP_RESPONSE_INVALID" }
        }

        /**
         * A value must be parsed as an integer type, so doubles and quoted numbers are rejected
         * before the later getLong or getInt reads.
         */
        private fun strictNumber(value: JSONObject, key: String) {
            require(value[key] is Int || value[key] is Long) { "BACKUP_RESPONSE_INVALID" }
        }

        /**
         * sha256 must be 64 lowercase hex characters. Instant.parse throws if createdAt is not an
         * ISO-8601 instant.
         */
        private fun summary(json: JSONObject): BackupSummary {
            fields(json, setOf("walletId", "revision", "createdAt", "sha256"))
            strictNumber(json, "revision"); listOf("walletId", "createdAt", "sha256").forEach { require(json[it] is String) }
            return BackupSummary(json.getString("walletId"), json.getLong("revision"), json.getString("createdAt"), json.getString("sha256")).also {
                require(it.revision in 1..MAX_BACKUP_VERSIONS && it.sha256.matches(Regex("[0-9a-f]{64}")))
                Instant.parse(it.createdAt)
            }
        }

        /**
         * The backup is validated first, and the KDF parameters are nested under "kdf".
         */
        fun toJson(v: PortableBackup): JSONObject {
            PortableBackupCrypto.validate(v)
            return JSONObject().put("accountId", v.binding.accountId).put("walletId", v.binding.walletId)
                .put("revision", v.binding.revision).put("version", v.version).put("format", v.format)
                .put("kdf", JSONObject().put("name", v.kdfName).put("version", v.kdfVersion)
                    .put("memoryKiB", v.memoryKiB).put("iterations", v.iterations).put("parallelism", v.parallelism))
                .put("cipher", v.cipher).put("salt", v.salt).put("nonce", v.nonce).put("ciphertext", v.ciphertext)
        }

        /**
         * This is the inverse of toJson. Types are checked before the getters run, and the built
         * backup is validated again.
         */
        fun fromJson(v: JSONObject): PortableBackup {
            fields(v, setOf("accountId", "walletId", "revision", "version", "format", "kdf", "cipher", "salt", "nonce", "ciphertext"))
            val k = v.getJSONObject("kdf"); fields(k, setOf("name", "version", "memoryKiB", "iterations", "parallelism"))
            listOf("revision", "version").forEach { strictNumber(v, it) }; listOf("version", "memoryKiB", "iterations", "parallelism").forEach { strictNumber(k, it) }
            listOf("accountId", "walletId", "format", "cipher", "salt", "nonce", "ciphertext").forEach { require(v[it] is String) }; require(k["name"] is String)
            return PortableBackup(BackupBinding(v.getString("accountId"), v.getString("walletId"), v.getLong("revision")),
                v.getString("salt"), v.getString("nonce"), v.getString("ciphertext"), v.getString("format"), v.getInt("version"), v.getString("cipher"),
                k.getString("name"), k.getInt("version"), k.getInt("memoryKiB"), k.getInt("iterations"), k.getInt("parallelism")).also(PortableBackupCrypto::validate)
        }
        /**
         * Keys come in a fixed order, and version, format, kdf and cipher are written as
         * constants, so the digest does not depend on how the server orders or formats its JSON.
         */
        fun canonical(v: PortableBackup): String { PortableBackupCrypto.validate(v)
            return "{\"accountId\":\"${v.binding.accountId}\",\"walletId\":\"${v.binding.walletId}\",\"revision\":${v.binding.revision},\"version\":1,\"format\":\"genesis-portable-wallet\",\"kdf\":{\"name\":\"argon2id\",\"version\":19,\"memoryKiB\":65536,\"iterations\":3,\"parallelism\":1},\"cipher\":\"AES-256-GCM\",\"salt\":\"${v.salt}\",\"nonce\":\"${v.nonce}\",\"ciphertext\":\"${v.ciphertext}\"}" }
        /**
         * Each byte is masked with 255 and printed as two digits, which gives 64 lowercase hex
         * characters, the pattern that summary requires.
         */
        fun digest(v: PortableBackup) = MessageDigest.getInstance("SHA-256").digest(canonical(v).toByteArray(StandardCharsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 255) }
    }
}
