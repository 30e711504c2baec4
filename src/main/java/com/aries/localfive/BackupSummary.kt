/*
 * Immutable record of one wallet backup: its wallet, revision, creation time and SHA-256 digest.
 */
package com.aries.localfive

data class BackupSummary(
    val walletId: String,
    val revision: Long,
    val createdAt: String,
    val sha256: String,
)
