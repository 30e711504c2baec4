/*
 * A public network id and address pair that backups are checked against.
 */
package com.aries.localfive

data class PublicWalletAccount(val networkId: String, val address: String)
