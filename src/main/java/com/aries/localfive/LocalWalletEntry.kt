/*
 * Wallet record holding local id, name, source and optional synced id.
 */
package com.aries.localfive

data class LocalWalletEntry(
    val localId: String,
    val displayName: String,
    val source: String,
    val syncedWalletId: String? = null
)
