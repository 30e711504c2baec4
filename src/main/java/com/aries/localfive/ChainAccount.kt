/*
 * Describes one account: its coin symbol, name, network, derivation path and address.
 */
package com.aries.localfive

data class ChainAccount(
    val symbol: String,
    val name: String,
    val network: String,
    val derivationPath: String,
    val address: String,
)
