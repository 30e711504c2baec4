package com.aries.localfive

/**
 * One wallet's public metadata as the account service keeps it; revision guards each rename.
 */
data class SyncedWallet(
    val walletId: String,
    val displayName: String,
    val source: String,
    val accounts: List<PublicWalletAccount>,
    val sortOrder: Int,
    val revision: Int,
)
