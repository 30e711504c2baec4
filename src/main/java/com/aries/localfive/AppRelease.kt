/*
 * Checks an update-release JSON object and builds an AppRelease from it, throwing on any field
 * that breaks a rule.
 */
package com.aries.localfive

import org.json.JSONObject

internal data class AppRelease(
    val version: String,
    val build: Long,
    val notes: String,
    val size: Long,
    val sha256: String,
    val downloadPath: String,
) {
    companion object {
        fun parse(json: JSONObject): AppRelease {
            require(json.getString("platform") == "android-debug")
            val checksum = json.getString("sha256")
            require(checksum.matches(Regex("[a-f0-9]{64}")))
            val path = json.getString("downloadPath")
            // The path must contain the checksum exactly, for example /v1/updates/files/ followed
            // by 64 hex characters and .apk.
            require(path == "/v1/updates/files/$checksum.apk")
            val byteCount = json.getLong("size")
            // The size must be at least 1 and at most 268,435,456 bytes.
            require(byteCount in 1L..268_435_456L)
            val buildNumber = json.getLong("build")
            require(buildNumber > 0)
            return AppRelease(
                version = json.getString("version").take(100),
                build = buildNumber,
                notes = json.getString("notes").take(8_000),
                size = byteCount,
                sha256 = checksum,
                downloadPath = path,
            )
        }
    }
}
