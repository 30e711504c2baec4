package com.aries.localfive

import android.content.Context

/**
 * Keeps the wallet material created before account login intact while giving
 * every other account a distinct local key namespace.
 */
internal class AccountStorageRouter(context: Context) {
    private val preferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * The first account to sign in while legacy data exists claims the unsuffixed namespace. Other
     * accounts get a suffix with hyphens removed, e.g. "ab-12" becomes "_account_ab12".
     */
    fun storageSuffixFor(accountId: String, legacyDataExists: Boolean): String {
        val legacyOwner = preferences.getString(KEY_LEGACY_OWNER, null)
        if (legacyOwner == accountId) return ""
        if (legacyOwner == null && legacyDataExists) {
            val saved = preferences.edit().putString(KEY_LEGACY_OWNER, accountId).commit()
            check(saved) { "无法绑定原有本机钱包" }
            return ""
        }
        return "_account_${accountId.replace("-", "")}"
    }

    private companion object {
        const val PREFERENCES = "localfive_account_storage_router"
        const val KEY_LEGACY_OWNER = "legacy_owner_account_id"
    }
}
