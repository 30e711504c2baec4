package com.aries.localfive

import java.time.Instant

data class UnifiedAccountSession(
    val sessionToken: String,
    val expiresAt: String,
    val account: UnifiedAccount,
) {
    /**
     * An expiry timestamp that cannot be parsed counts as expired.
     */
    fun isExpired(nowMillis: Long = System.currentTimeMillis()): Boolean =
        try {
            // An expiry exactly equal to nowMillis already counts as expired.
            Instant.parse(expiresAt).toEpochMilli() <= nowMillis
        } catch (e: Throwable) {
            true
        }
}
