/*
 * Holds an account's identifier, display name and creation time as plain strings.
 */
package com.aries.localfive

data class UnifiedAccount(
    val accountId: String,
    val displayName: String,
    val createdAt: String,
)
