/*
 * Holds one password-encrypted wallet backup as hex strings, with its binding and fixed cipher and
 * key-derivation settings whose defaults are the only values PortableBackupCrypto.validate
 * accepts.
 */
package com.aries.localfive

data class PortableBackup(
    val binding: BackupBinding,
    val salt: String,
    val nonce: String,
    val ciphertext: String,
    val format: String = "genesis-portable-wallet",
    val version: Int = 1,
    val cipher: String = "AES-256-GCM",
    val kdfName: String = "argon2id",
    val kdfVersion: Int = 19,
    val memoryKiB: Int = 65_536,
    val iterations: Int = 3,
    val parallelism: Int = 1,
)
