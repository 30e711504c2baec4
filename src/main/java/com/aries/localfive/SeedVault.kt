package com.aries.localfive

import android.content.Context
import android.util.Base64
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Keeps the wallet material (a BIP-39 phrase or EVM key JSON) as an AES-GCM ciphertext under a key
 * in the Android Keystore. Saved with a password, the material is first sealed under a
 * PBKDF2-derived key, so it can only be loaded with that password. The suffix separates the
 * preferences file, the key alias and the AAD, as in AccountSessionStore.
 */
internal class SeedVault(
    context: Context,
    storageSuffix: String = "",
) {
    private val preferences =
        context.getSharedPreferences(PREFERENCES + storageSuffix, Context.MODE_PRIVATE)
    private val keyAlias = KEY_ALIAS + storageSuffix
    private val aad = "$AAD_PREFIX$storageSuffix".toByteArray(Charsets.UTF_8)

    fun hasSeed(): Boolean = preferences.contains(KEY_IV) && preferences.contains(KEY_CIPHERTEXT)

    fun hasPassword(): Boolean = preferences.contains(KEY_PASSWORD_SALT)

    fun save(material: String, password: CharArray? = null) {
        val plaintext = material.toByteArray(Charsets.UTF_8)
        // With a password, the Keystore layer wraps the nonce followed by the sealed material. The
        // salt is kept beside it and marks the vault as password-protected.
        val salt = password?.let { ByteArray(SALT_BYTES).also(SecureRandom()::nextBytes) }
        val inner = if (password == null) plaintext else seal(plaintext, password, checkNotNull(salt))
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(keyAlias))
            cipher.updateAAD(aad)
            val ciphertext = cipher.doFinal(inner)
            val editor = preferences.edit()
                .putString(KEY_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .putString(KEY_CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            if (salt == null) {
                editor.remove(KEY_PASSWORD_SALT)
            } else {
                editor.putString(KEY_PASSWORD_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            }
            check(editor.commit()) { "无法保存钱包密钥" }
            ciphertext.fill(0)
        } finally {
            plaintext.fill(0)
            inner.fill(0)
        }
    }

    /**
     * A password-protected vault needs its password; a missing or wrong one throws and nothing
     * stored is changed.
     */
    fun load(password: CharArray? = null): String {
        check(hasSeed()) { "Wallet does not exist" }
        val iv = Base64.decode(checkNotNull(preferences.getString(KEY_IV, null)), Base64.NO_WRAP)
        val ciphertext = Base64.decode(checkNotNull(preferences.getString(KEY_CIPHERTEXT, null)), Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(keyAlias), GCMParameterSpec(128, iv))
        cipher.updateAAD(aad)
        val inner = try {
            cipher.doFinal(ciphertext)
        } catch (_: Exception) {
            throw IllegalStateException("钱包密钥无法解密，请从备份恢复")
        } finally {
            ciphertext.fill(0)
            iv.fill(0)
        }
        val plaintext = try {
            val salt = preferences.getString(KEY_PASSWORD_SALT, null)
            if (salt == null) {
                inner.copyOf()
            } else {
                checkNotNull(password) { "此钱包已设置独立密码，请输入密码" }
                open(inner, password, Base64.decode(salt, Base64.NO_WRAP))
            }
        } finally {
            inner.fill(0)
        }
        return try {
            String(plaintext, Charsets.UTF_8)
        } finally {
            plaintext.fill(0)
        }
    }

    fun delete() {
        // The Keystore key remains and is reused, as in AccountSessionStore.clear.
        check(preferences.edit().clear().commit()) { "无法删除钱包密钥" }
    }

    private fun seal(plaintext: ByteArray, password: CharArray, salt: ByteArray): ByteArray {
        val nonce = ByteArray(NONCE_BYTES).also(SecureRandom()::nextBytes)
        val key = passwordKey(password, salt)
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            cipher.updateAAD(aad)
            val sealed = cipher.doFinal(plaintext)
            return try {
                ByteBuffer.allocate(nonce.size + sealed.size).put(nonce).put(sealed).array()
            } finally {
                sealed.fill(0)
            }
        } finally {
            key.fill(0)
        }
    }

    private fun open(inner: ByteArray, password: CharArray, salt: ByteArray): ByteArray {
        val key = passwordKey(password, salt)
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, inner, 0, NONCE_BYTES),
            )
            cipher.updateAAD(aad)
            return cipher.doFinal(inner, NONCE_BYTES, inner.size - NONCE_BYTES)
        } catch (_: Exception) {
            // A wrong password and altered bytes give one error on purpose.
            throw IllegalArgumentException("钱包密码不正确")
        } finally {
            key.fill(0)
            salt.fill(0)
        }
    }

    private fun passwordKey(password: CharArray, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(password, salt, PBKDF2_ITERATIONS, KEY_BITS)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    private companion object {
        const val PREFERENCES = "localfive_seed_vault"
        const val KEY_ALIAS = "localfive.seed.vault.v1"
        const val AAD_PREFIX = "com.aries.localfive.seed.vault.v1"
        const val KEY_IV = "iv_v1"
        const val KEY_CIPHERTEXT = "ciphertext_v1"
        const val KEY_PASSWORD_SALT = "password_salt_v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val SALT_BYTES = 16
        const val NONCE_BYTES = 12
        const val PBKDF2_ITERATIONS = 120_000
        const val KEY_BITS = 256
    }
}
