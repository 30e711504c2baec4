/*
 * Keeps one local profile in private SharedPreferences: a display name, a salted PIN hash and an
 * auto-lock duration. It also enforces PIN checks with a failure counter and a timed lockout.
 * register and changePin both go through persistCredentials, which draws a new salt, derives a
 * PBKDF2 hash and writes every credential key in a single commit. verifyPin reads those keys back,
 * compares hashes and updates the counter and lock deadline, which persistCredentials resets.
 * Every write uses commit and throws if it reports failure.
 */
package com.aries.localfive

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.math.ceil

/**
 * nowMillis supplies the clock for lockout arithmetic, and storageSuffix is appended to the
 * preferences name, so instances with different suffixes read and write separate stores.
 */
class LocalAuthRepository(
    context: Context,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    storageSuffix: String = ""
) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES + storageSuffix, Context.MODE_PRIVATE)

    // A profile counts as present only when all three of these keys exist; a missing auto-lock
    // value later falls back to the default.
    fun hasProfile(): Boolean {
        return preferences.contains(KEY_DISPLAY_NAME) &&
            preferences.contains(KEY_PIN_SALT) &&
            preferences.contains(KEY_PIN_HASH)
    }

    fun profile(): LocalProfile {
        check(hasProfile()) { "Local profile does not exist" }
        return LocalProfile(
            displayName = checkNotNull(preferences.getString(KEY_DISPLAY_NAME, null)),
            autoLockSeconds = preferences.getInt(KEY_AUTO_LOCK_SECONDS, DEFAULT_AUTO_LOCK_SECONDS)
        )
    }

    fun register(displayName: String, pin: String) {
        require(!hasProfile()) { "Local profile already exists" }
        val normalizedName = normalizeName(displayName)
        validatePin(pin)
        persistCredentials(
            displayName = normalizedName,
            pin = pin,
            autoLockSeconds = DEFAULT_AUTO_LOCK_SECONDS
        )
    }

    // The lockout deadline is checked before any hashing, so a locked call neither derives a hash
    // nor changes the failure counter.
    fun verifyPin(pin: String): PinResult {
        check(hasProfile()) { "Local profile does not exist" }
        val now = nowMillis()
        val lockedUntil = preferences.getLong(KEY_LOCKED_UNTIL, 0L)
        if (lockedUntil > now) {
            // Rounds up so a partial second still reports time left; for example, 12,500 ms
            // remaining gives ceil(12.5) = 13 seconds.
            return PinResult.Locked(ceil((lockedUntil - now) / 1000.0).toInt())
        }

        val salt = Base64.decode(checkNotNull(preferences.getString(KEY_PIN_SALT, null)), Base64.NO_WRAP)
        val expected = Base64.decode(checkNotNull(preferences.getString(KEY_PIN_HASH, null)), Base64.NO_WRAP)
        val actual = derivePinHash(pin, salt)
        // MessageDigest.isEqual compares the whole arrays rather than stopping at the first
        // differing byte; all three buffers are zeroed afterwards.
        val matches = MessageDigest.isEqual(expected, actual)
        salt.fill(0)
        expected.fill(0)
        actual.fill(0)

        if (matches) {
            check(
                preferences.edit()
                    .putInt(KEY_FAILED_ATTEMPTS, 0)
                    .remove(KEY_LOCKED_UNTIL)
                    .commit()
            ) { "Unable to update authentication state" }
            return PinResult.Success
        }

        // With MAX_FAILED_ATTEMPTS at 5, a fourth failure stores 4 and returns Incorrect(1); a
        // fifth reaches 5, resets the counter to 0 and stores now + 30,000 ms, returning
        // Locked(30).
        val nextAttempts = preferences.getInt(KEY_FAILED_ATTEMPTS, 0) + 1
        if (nextAttempts >= MAX_FAILED_ATTEMPTS) {
            check(
                preferences.edit()
                    .putInt(KEY_FAILED_ATTEMPTS, 0)
                    .putLong(KEY_LOCKED_UNTIL, now + LOCKOUT_MILLIS)
                    .commit()
            ) { "Unable to persist lockout" }
            return PinResult.Locked((LOCKOUT_MILLIS / 1000L).toInt())
        }
        check(preferences.edit().putInt(KEY_FAILED_ATTEMPTS, nextAttempts).commit()) {
            "Unable to persist failed attempt"
        }
        return PinResult.Incorrect(MAX_FAILED_ATTEMPTS - nextAttempts)
    }

    fun changePin(currentPin: String, newPin: String): PinResult {
        // The new PIN is validated first, so a malformed one throws without using up a
        // verification attempt.
        validatePin(newPin)
        val result = verifyPin(currentPin)
        // A Locked or Incorrect result is passed back unchanged, and nothing is rewritten.
        if (result != PinResult.Success) return result
        val existingProfile = profile()
        // Keeps the name and auto-lock value but stores a fresh salt and hash, and resets the
        // failure state.
        persistCredentials(
            displayName = existingProfile.displayName,
            pin = newPin,
            autoLockSeconds = existingProfile.autoLockSeconds
        )
        return PinResult.Success
    }

    fun updateDisplayName(displayName: String) {
        check(hasProfile()) { "Local profile does not exist" }
        val normalizedName = normalizeName(displayName)
        check(preferences.edit().putString(KEY_DISPLAY_NAME, normalizedName).commit()) {
            "Unable to update display name"
        }
    }

    fun updateAutoLockSeconds(seconds: Int) {
        // Unlike the other updates, this does not check hasProfile first.
        require(seconds in ALLOWED_AUTO_LOCK_SECONDS) { "Unsupported auto-lock duration" }
        check(preferences.edit().putInt(KEY_AUTO_LOCK_SECONDS, seconds).commit()) {
            "Unable to update auto-lock duration"
        }
    }

    fun clearProfile() {
        // Removes every key in this store, including the failure counter and lock deadline.
        check(preferences.edit().clear().commit()) { "Unable to clear local profile" }
    }

    private fun persistCredentials(displayName: String, pin: String, autoLockSeconds: Int) {
        // A new random 16-byte salt on each write means the same PIN produces a different stored
        // hash each time.
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val hash = derivePinHash(pin, salt)
        try {
            check(
                preferences.edit()
                    .putString(KEY_DISPLAY_NAME, displayName)
                    .putString(KEY_PIN_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                    .putString(KEY_PIN_HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
                    .putInt(KEY_AUTO_LOCK_SECONDS, autoLockSeconds)
                    .putInt(KEY_FAILED_ATTEMPTS, 0)
                    .remove(KEY_LOCKED_UNTIL)
                    .commit()
            ) { "Unable to persist local profile" }
        } finally {
            salt.fill(0)
            hash.fill(0)
        }
    }

    private fun derivePinHash(pin: String, salt: ByteArray): ByteArray {
        // PBKDF2 with HMAC-SHA256, 120,000 iterations and 256 output bits gives a 32-byte hash;
        // the finally block clears the spec's password copy even if derivation throws.
        val spec = PBEKeySpec(pin.toCharArray(), salt, PBKDF2_ITERATIONS, HASH_BITS)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec)
                .encoded
        } finally {
            spec.clearPassword()
        }
    }

    private fun normalizeName(value: String): String {
        // The length is checked after trimming and collapsing whitespace, so "  Ann   Lee "
        // becomes "Ann Lee" with 7 characters.
        val normalized = value.trim().replace(Regex("\\s+"), " ")
        require(normalized.length in 1..MAX_DISPLAY_NAME_LENGTH) { "昵称应为 1–24 个字符" }
        return normalized
    }

    private fun validatePin(pin: String) {
        // matches needs the whole string to fit, so the PIN must be exactly six digits.
        require(pin.matches(Regex("\\d{6}"))) { "PIN 必须是 6 位数字" }
    }

    companion object {
        private const val PREFERENCES = "localfive_local_auth"
        private const val KEY_DISPLAY_NAME = "display_name"
        private const val KEY_PIN_SALT = "pin_salt"
        private const val KEY_PIN_HASH = "pin_hash"
        private const val KEY_AUTO_LOCK_SECONDS = "unlock_duration_seconds_v2"
        private const val KEY_FAILED_ATTEMPTS = "failed_attempts"
        private const val KEY_LOCKED_UNTIL = "locked_until"
        const val DEFAULT_AUTO_LOCK_SECONDS = 600
        /**
         * updateAutoLockSeconds rejects any value outside this set; the default of 600 is in it.
         */
        val ALLOWED_AUTO_LOCK_SECONDS = setOf(60, 300, 600, 900, 1800)
        private const val MAX_DISPLAY_NAME_LENGTH = 24
        private const val SALT_BYTES = 16
        private const val PBKDF2_ITERATIONS = 120_000
        private const val HASH_BITS = 256
        private const val MAX_FAILED_ATTEMPTS = 5
        private const val LOCKOUT_MILLIS = 30_000L
    }
}
