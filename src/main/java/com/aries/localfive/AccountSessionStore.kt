/*
 * Stores one account session per storage suffix as AES-GCM ciphertext in private shared
 * preferences, using an Android Keystore key. save turns the session into JSON, encrypts it with
 * the key and AAD for its suffix, and commits the IV and ciphertext together. load reverses these
 * steps and returns null when an entry is missing or any step fails, and it wipes the store when
 * the decoded session has expired. The suffix picks the preferences file, the key alias and the
 * AAD, so data written under one suffix does not decrypt under another. Plaintext buffers are
 * zeroed after use.
 */
package com.aries.localfive

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject
import java.security.KeyStore

internal class AccountSessionStore(
    context: Context,
    storageSuffix: String = "",
) {
    private val preferences =
        context.getSharedPreferences(PREFERENCES + storageSuffix, Context.MODE_PRIVATE)
    private val keyAlias = KEY_ALIAS + storageSuffix
    /**
     * Because the suffix is bound in as AAD, ciphertext moved into another suffix's preferences
     * fails GCM authentication, and load returns null for it.
     */
    private val aad = "$AAD_PREFIX$storageSuffix".toByteArray(Charsets.UTF_8)

    fun save(session: UnifiedAccountSession) {
        // Expired sessions are refused before anything is written, though load still checks expiry
        // again on read.
        require(!session.isExpired()) { "不能保存已过期的账号会话" }
        val payload = JSONObject()
            .put("sessionToken", session.sessionToken)
            .put("expiresAt", session.expiresAt)
            .put(
                "account",
                JSONObject()
                    .put("accountId", session.account.accountId)
                    .put("displayName", session.account.displayName)
                    .put("createdAt", session.account.createdAt),
            )
            .toString()
        val plaintext = payload.toByteArray(Charsets.UTF_8)
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed in, because the key requires randomized encryption; the provider
            // makes a fresh IV for each call, and it is read back from cipher.iv below.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(keyAlias))
            cipher.updateAAD(aad)
            val ciphertext = cipher.doFinal(plaintext)
            // The IV and ciphertext go into one synchronous commit so they stay paired, and a
            // failed commit throws instead of going unnoticed.
            val saved = preferences.edit()
                .putString(KEY_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .putString(KEY_CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                .commit()
            check(saved) { "无法保存账号登录状态" }
            ciphertext.fill(0)
        } finally {
            plaintext.fill(0)
        }
    }

    fun load(): UnifiedAccountSession? {
        // If either entry is absent, nothing was saved or the store was cleared, so no decryption
        // is tried.
        if (!preferences.contains(KEY_IV) || !preferences.contains(KEY_CIPHERTEXT)) return null
        // Bad Base64, a replaced key, a failed GCM tag or malformed JSON all turn into null
        // through getOrNull instead of throwing to the caller.
        val session = runCatching {
            val iv = Base64.decode(checkNotNull(preferences.getString(KEY_IV, null)), Base64.NO_WRAP)
            val ciphertext = Base64.decode(
                checkNotNull(preferences.getString(KEY_CIPHERTEXT, null)),
                Base64.NO_WRAP,
            )
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The tag length is 128 bits, and the IV is the one that save stored next to this
            // ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(keyAlias), GCMParameterSpec(128, iv))
            cipher.updateAAD(aad)
            val plaintext = cipher.doFinal(ciphertext)
            try {
                val root = JSONObject(String(plaintext, Charsets.UTF_8))
                val account = root.getJSONObject("account")
                UnifiedAccountSession(
                    sessionToken = root.getString("sessionToken"),
                    expiresAt = root.getString("expiresAt"),
                    account = UnifiedAccount(
                        accountId = account.getString("accountId"),
                        displayName = account.getString("displayName"),
                        createdAt = account.getString("createdAt"),
                    ),
                )
            } finally {
                plaintext.fill(0)
                ciphertext.fill(0)
                iv.fill(0)
            }
        }.getOrNull()
        // An expired session counts as absent, and its stored data is removed; clear throws if
        // that commit fails.
        return session?.takeIf { validSession ->
            if (validSession.isExpired()) {
                clear()
                false
            } else {
                true
            }
        }
    }

    fun clear() {
        // This empties the whole preferences file for this suffix but leaves the Keystore key, so
        // later saves reuse it.
        check(preferences.edit().clear().commit()) { "无法清除账号登录状态" }
    }

    private companion object {
        const val PREFERENCES = "localfive_account_session"
        const val KEY_ALIAS = "localfive.account.session.v1"
        const val AAD_PREFIX = "com.aries.localfive.account.session.v1"
        const val KEY_IV = "iv_v1"
        const val KEY_CIPHERTEXT = "ciphertext_v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}

/**
 * The Android Keystore key under keyAlias, created on first use. If it is missing, new ciphertext
 * is written under a fresh key and older data no longer decrypts. SeedVault shares it.
 */
internal fun getOrCreateKey(keyAlias: String): SecretKey {
    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }
    val generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES,
        "AndroidKeyStore",
    )
    // The key is limited to GCM without padding and to randomized encryption, which matches
    // TRANSFORMATION in save and load.
    generator.init(
        KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build(),
    )
    return generator.generateKey()
}
