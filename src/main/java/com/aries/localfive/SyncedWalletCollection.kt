package com.aries.localfive

/**
 * An account's synced wallets, sorted by sortOrder; revision guards each new wallet.
 */
data class SyncedWalletCollection(
    val accountId: String,
    val revision: Int,
    val wallets: List<SyncedWallet>,
)
