/*
 * Holds one symbol's balance as text; `amount` is nullable, and `error` defaults to null.
 */
package com.aries.localfive

data class ChainBalance(
    val symbol: String,
    val amount: String?,
    val error: String? = null,
)
