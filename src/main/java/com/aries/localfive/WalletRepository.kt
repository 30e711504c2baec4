/*
 * Keeps a wallet's secret material in SeedVault and its public per-chain addresses in a separate
 * SharedPreferences file, using WalletEngine to validate mnemonics, derive accounts and sign.
 * Creating a wallet takes two calls: createWallet derives without storing, and saveCreatedWallet
 * persists. Address reads use the cached preferences first and re-derive from the vault when the
 * cache is empty. Restore and verification re-derive from the stored material and match each
 * recorded address by symbol. storageSuffix namespaces both the vault and the preferences file.
 */
package com.aries.localfive

import android.content.Context
import android.content.SharedPreferences

class WalletRepository(
    context: Context,
    private val engine: WalletEngine,
    storageSuffix: String = "",
) {
    private val vault = SeedVault(context, storageSuffix)
    /**
     * The file name is the constant plus the suffix, so suffix "_b" gives
     * "localfive_public_wallet_b".
     */
    private val publicPreferences = context.getSharedPreferences("$PUBLIC_PREFERENCES$storageSuffix", Context.MODE_PRIVATE)

    fun hasWallet(): Boolean = vault.hasSeed()
    fun hasPassword(): Boolean = vault.hasPassword()
    /**
     * The vault must not already have a password. Re-derived accounts must equal loadAccounts()
     * before the mnemonic is re-saved with the password, so any failed check leaves stored data as
     * it was.
     */
    fun protectLegacy(password: CharArray) {
        check(!vault.hasPassword()) { "此钱包已经设置独立密码" }
        val mnemonic = vault.load()
        check(engine.isValidMnemonic(mnemonic)) { "旧钱包验证失败，未修改原数据" }
        val derived = engine.deriveAccounts(mnemonic)
        check(derived == loadAccounts()) { "钱包地址验证失败" }
        vault.save(mnemonic, password)
    }

    fun importWallet(rawMnemonic: String): List<ChainAccount> {
        val mnemonic = MnemonicNormalizer.normalize(rawMnemonic)
        require(engine.isValidMnemonic(mnemonic)) { "助记词无效，请检查单词和顺序" }
        val accounts = engine.deriveAccounts(mnemonic)
        vault.save(mnemonic)
        persistAccounts(accounts)
        return accounts
    }

    /**
     * Nothing is stored here; the pair must be passed to saveCreatedWallet to keep the wallet.
     */
    fun createWallet(): Pair<String, List<ChainAccount>> {
        val mnemonic = engine.createMnemonic()
        return mnemonic to engine.deriveAccounts(mnemonic)
    }

    fun saveCreatedWallet(mnemonic: String, accounts: List<ChainAccount>, password: CharArray? = null) {
        require(engine.isValidMnemonic(mnemonic)) { "Generated mnemonic failed validation" }
        vault.save(mnemonic, password)
        persistAccounts(accounts)
    }

    fun loadAccounts(): List<ChainAccount> {
        check(hasWallet()) { "Wallet does not exist" }
        // An empty list from the schema check or from missing keys falls through to re-derivation,
        // which also rewrites the cache.
        readAccounts().takeIf { it.isNotEmpty() }?.let { return it }

        val mnemonic = vault.load()
        return engine.deriveAccounts(mnemonic).also(::persistAccounts)
    }

    fun verifyStoredWallet(password: CharArray? = null): Boolean {
        val material = vault.load(password)
        val expected = PortableWalletMaterial(engine).accounts(material)
            .toMutableList()
        // Material not starting with "{" is treated as a plain mnemonic, and BASE gets the ETH
        // address because both use path m/44'/60'/0'/0/0; first() throws if no ETH account was
        // derived.
        if (!material.startsWith("{")) {
            val base = expected.first { it.symbol == "ETH" }.copy(symbol = "BASE")
            expected += base
        }
        // all() is true for an empty list, but loadAccounts re-derives and returns accounts when
        // the cache is empty.
        val metadata = loadAccounts()
        // EVM addresses are compared case-insensitively
        return metadata.all { account ->
            expected.any { it.symbol == account.symbol &&
                it.address.equals(account.address, ignoreCase = account.symbol in setOf("ETH", "BNB", "BASE")) }
        }
    }

    internal fun portableBackup(
        password: CharArray,
        backupPassword: CharArray,
        binding: BackupBinding,
        expected: List<PublicWalletAccount>,
    ): PortableBackup =
        PortableWalletMaterial(engine).encrypt(vault.load(password), backupPassword, binding, expected)

    internal fun saveRestoredMaterial(material: String, accounts: List<ChainAccount>, password: CharArray) {
        // Refuses to replace an existing wallet.
        check(!hasWallet()) { "本机钱包已存在，不会覆盖" }
        val derived = PortableWalletMaterial(engine).accounts(material).toMutableList()
        if (!material.startsWith("{")) {
            val base = derived.first { it.symbol == "ETH" }.copy(symbol = "BASE")
            derived += base
        }
        // Unlike verifyStoredWallet, an empty accounts list is rejected, and nothing is written
        // unless every account matches.
        require(
            accounts.isNotEmpty() && accounts.all { account ->
                derived.any { it.symbol == account.symbol &&
                    it.address.equals(account.address, ignoreCase = account.symbol in setOf("ETH", "BNB", "BASE")) }
            },
        )
        vault.save(material, password)
        persistAccounts(accounts)
    }

    fun signEvmTransfer(plan: EvmTransferPlan, password: CharArray? = null): ByteArray {
        val mnemonic = vault.load(password)
        return engine.signEvmTransfer(mnemonic, plan)
    }

    fun deleteWallet() {
        vault.delete()
        // commit() writes synchronously and returns false on failure, which check turns into an
        // exception.
        check(publicPreferences.edit().clear().commit()) { "Unable to clear public wallet metadata" }
    }

    private fun persistAccounts(accounts: List<ChainAccount>) {
        // clear() drops all earlier keys, so a symbol missing from the new list loses its old
        // address; an ETH account is stored under "ETH_address".
        publicPreferences.edit().clear().apply {
            accounts.forEach { account ->
                putString("${account.symbol}_address", account.address)
            }
            putInt(KEY_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION)
            check(commit()) { "Unable to persist public addresses" }
        }
    }

    private fun readAccounts(): List<ChainAccount> {
        // A missing version reads as 0 and never matches, so data without the version marker is
        // ignored.
        if (publicPreferences.getInt(KEY_SCHEMA_VERSION, 0) != CURRENT_SCHEMA_VERSION) {
            return emptyList()
        }

        // Only symbols in accountMetadata are read, in that order; symbols without a stored key
        // are dropped.
        return accountMetadata().mapNotNull { account ->
            publicPreferences.getString("${account.symbol}_address", null)
                ?.let { account.copy(address = it) }
        }
    }

    /**
     * Each entry is a template with an empty address that readAccounts fills from preferences.
     */
    private fun accountMetadata(): List<ChainAccount> = listOf(
        ChainAccount("BTC", "Bitcoin", "Bitcoin Testnet · Native SegWit", "m/84'/1'/0'/0/0", ""),
        ChainAccount("ETH", "Ethereum", "Ethereum Sepolia · Chain ID 11155111", "m/44'/60'/0'/0/0", ""),
        ChainAccount("BNB", "BNB Smart Chain", "BSC Testnet · Chain ID 97", "m/44'/60'/0'/0/0", ""),
        ChainAccount("TRX", "TRON", "TRON Nile Testnet", "m/44'/195'/0'/0/0", ""),
        ChainAccount("XRP", "XRP Ledger", "XRPL Testnet", "m/44'/144'/0'/0/0", ""),
        ChainAccount("BASE", "Base", "Base Sepolia · 只读", "m/44'/60'/0'/0/0", ""),
    )

    private companion object {
        val SUPPORTED_SYMBOLS = setOf("BTC", "ETH", "BNB", "TRX", "XRP")
        const val PUBLIC_PREFERENCES = "localfive_public_wallet"
        const val KEY_SCHEMA_VERSION = "schema_version"
        const val CURRENT_SCHEMA_VERSION = 2
    }
}
