/*
 * Bundles the values for one EVM transfer: the sending account, recipient, entered amount, and
 * wei-denominated amount, nonce, gas price, gas limit, fee and chain ID.
 */
package com.aries.localfive

import java.math.BigInteger

data class EvmTransferPlan(
    val account: ChainAccount,
    val toAddress: String,
    val amount: String,
    val amountWei: BigInteger,
    val nonce: BigInteger,
    val gasPriceWei: BigInteger,
    val gasLimit: BigInteger,
    val feeWei: BigInteger,
    val chainId: BigInteger,
)
