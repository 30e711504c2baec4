/*
 * Ties a backup to one account, wallet and revision.
 */
package com.aries.localfive

data class BackupBinding(val accountId: String, val walletId: String, val revision: Long)
