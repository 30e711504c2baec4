/*
 * Pairs a broadcast transaction's identifier with a block-explorer link for it.
 */
package com.aries.localfive

data class BroadcastResult(
    val transactionId: String,
    val explorerUrl: String,
)
