/*
 * Encrypts and decrypts a wallet payload with a password, producing and checking PortableBackup
 * envelopes. Argon2id turns the password and a random 16-byte salt into a 256-bit key. AES-GCM
 * then seals the payload under a random 12-byte nonce, with every header field, binding included,
 * authenticated as associated data. decrypt validates the envelope and requires its binding to
 * equal the expected one before deriving a key, and derived key bytes are zeroed after use.
 */
package com.aries.localfive

import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.security.SecureRandom
import java.text.Normalizer
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

object PortableBackupCrypto {
    /**
     * Largest plaintext in bytes; the ciphertext is 16 bytes longer because of the GCM tag.
     */
    private const val MAX_PAYLOAD = 16_384
    /**
     * Accepts hyphenated UUIDs with version digit 1 to 8 and variant digit 8, 9, a or b, plus the
     * all-zero and all-f forms, in either letter case.
     */
    private val uuid = Regex("(?:[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-8][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}|00000000-0000-0000-0000-000000000000|[fF]{8}-[fF]{4}-[fF]{4}-[fF]{4}-[fF]{12})")
    /**
     * Lowercase only and of even length, matching what encode writes and what decode splits into
     * byte pairs.
     */
    private val hex = Regex("(?:[0-9a-f]{2})+")

    private fun checkBinding(value: BackupBinding) {
        val valid = uuid.matches(value.accountId) &&
            uuid.matches(value.walletId) &&
            value.revision in 1..<(1L shl 53)
        if (!valid) throw IllegalArgumentException("BACKUP_BINDING_INVALID")
    }

    internal fun validate(value: PortableBackup) {
        checkBinding(value.binding)
        // Every setting must equal its one supported value, and salt and nonce must be 16 and 12
        // bytes in hex. Ciphertext must hold 17 to 16,400 bytes: a 1-byte payload plus the 16-byte
        // tag, up to MAX_PAYLOAD plus the tag.
        val valid = value.format == "genesis-portable-wallet" &&
            value.version == 1 &&
            value.cipher == "AES-256-GCM" &&
            value.kdfName == "argon2id" &&
            value.kdfVersion == 19 &&
            value.memoryKiB == 65_536 &&
            value.iterations == 3 &&
            value.parallelism == 1 &&
            value.salt.length == 32 &&
            hex.matches(value.salt) &&
            value.nonce.length == 24 &&
            hex.matches(value.nonce) &&
            value.ciphertext.length in 34..MAX_PAYLOAD * 2 + 32 &&
            hex.matches(value.ciphertext)
        if (!valid) throw IllegalArgumentException("BACKUP_ENVELOPE_INVALID")
    }

    private fun encode(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * An odd final character is dropped, and a non-hex pair throws NumberFormatException.
     */
    private fun decode(value: String): ByteArray =
        ByteArray(value.length / 2) { value.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    // Authenticated header: every envelope field except the ciphertext
    private fun aad(value: PortableBackup): ByteArray =
        ("[\"${value.format}\",${value.version},\"${value.binding.accountId}\",\"${value.binding.walletId}\"," +
            "${value.binding.revision},\"${value.cipher}\",\"${value.kdfName}\",${value.kdfVersion}," +
            "${value.memoryKiB},${value.iterations},${value.parallelism},\"${value.salt}\",\"${value.nonce}\"]")
            .toByteArray(Charsets.UTF_8)

    private fun key(password: CharArray, salt: String): ByteArray {
        // The length is counted in UTF-16 chars before normalization.
        if (password.size !in 8..256) throw IllegalArgumentException("BACKUP_PASSWORD_POLICY")
        // NFKC makes canonically and compatibly equivalent input produce the same bytes and so the
        // same key.
        val normalized = Normalizer.normalize(String(password), Normalizer.Form.NFKC)
        // Characters the encoder cannot map, such as lone surrogates, become the three given
        // replacement bytes instead of failing the encode.
        val source = Charsets.UTF_8.newEncoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .replaceWith(byteArrayOf(0xEF.toByte(), 0xBF.toByte(), 0xBD.toByte()))
            .encode(CharBuffer.wrap(normalized))
        val passwordBytes = ByteArray(source.remaining())
        source.get(passwordBytes)
        // Wipes the encoder's buffer once the bytes are copied out.
        if (source.hasArray()) source.array().fill(0)
        val parameters = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withMemoryAsKB(65_536)
            .withIterations(3)
            .withParallelism(1)
            .withSalt(decode(salt))
            .build()
        // 32 bytes gives the 256-bit AES key the envelope names.
        val output = ByteArray(32)
        try {
            Argon2BytesGenerator().apply { init(parameters) }.generateBytes(passwordBytes, output)
        } catch (error: Exception) {
            // A partly filled key is wiped before the error propagates.
            output.fill(0)
            throw error
        } finally {
            passwordBytes.fill(0)
            parameters.clear()
        }
        return output
    }

    fun encrypt(plaintext: ByteArray, password: CharArray, binding: BackupBinding): PortableBackup {
        checkBinding(binding)
        // Empty payloads and those over 16,384 bytes are refused before any key derivation.
        if (plaintext.size !in 1..MAX_PAYLOAD) throw IllegalArgumentException("BACKUP_PAYLOAD_SIZE")
        val random = SecureRandom()
        val salt = ByteArray(16).also(random::nextBytes)
        val nonce = ByteArray(12).also(random::nextBytes)
        // Placeholder ciphertext; replaced once the payload is encrypted
        val document = PortableBackup(
            binding = binding,
            salt = encode(salt),
            nonce = encode(nonce),
            ciphertext = "00".repeat(17),
        )
        // The placeholder leaves the authenticated bytes unchanged because aad omits the
        // ciphertext, so the header can be fixed before encryption.
        val wrapping = key(password, document.salt)
        // Encryption reads a copy, which is zeroed afterwards along with the key.
        val payload = plaintext.copyOf()
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(wrapping, "AES"),
                GCMParameterSpec(128, decode(document.nonce)),
            )
            cipher.updateAAD(aad(document))
            // doFinal appends the 128-bit tag, so a 100-byte payload becomes 116 bytes, or 232 hex
            // characters.
            document.copy(ciphertext = encode(cipher.doFinal(payload)))
        } finally {
            wrapping.fill(0)
            payload.fill(0)
        }
    }

    fun decrypt(
        envelope: PortableBackup,
        password: CharArray,
        expected: BackupBinding,
    ): ByteArray {
        checkBinding(expected)
        validate(envelope)
        // Refused before Argon2 runs, so an envelope for another binding costs no key derivation.
        if (envelope.binding != expected) throw IllegalArgumentException("BACKUP_BINDING_MISMATCH")
        // A password outside 8 to 256 chars fails here with BACKUP_PASSWORD_POLICY, outside the
        // try below.
        val wrapping = key(password, envelope.salt)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(wrapping, "AES"),
                GCMParameterSpec(128, decode(envelope.nonce)),
            )
            cipher.updateAAD(aad(envelope))
            cipher.doFinal(decode(envelope.ciphertext))
        } catch (e: Exception) {
            // A wrong password and a changed header or ciphertext both fail the GCM tag check.
            // They map to this single error, as does any other exception thrown inside the try.
            throw IllegalArgumentException("BACKUP_PASSWORD_OR_INTEGRITY_INVALID")
        } finally {
            wrapping.fill(0)
        }
    }
}
