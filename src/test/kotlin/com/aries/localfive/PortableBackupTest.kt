/*
 * Tests wallet backups bound to an account, wallet and revision: phrase backups made by
 * WalletRepository, EVM key JSON handled by PortableWalletMaterial, and MnemonicBackup. Restores
 * must reject a wrong backup password and public addresses that differ from the expected list.
 * They must also refuse to overwrite a wallet that already exists, and a restored EVM key must
 * sign a transaction from its address. Errors are compared by message through the `message`
 * helper.
 */
package com.aries.localfive

import com.aries.localfive.WalletRepositoryTest.Companion.PASSWORD
import com.aries.localfive.WalletRepositoryTest.Companion.PHRASE
import com.aries.localfive.WalletRepositoryTest.Companion.RECIPIENT
import java.math.BigInteger
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.web3j.crypto.SignedRawTransaction
import org.web3j.crypto.TransactionDecoder
import org.web3j.utils.Numeric

@RunWith(RobolectricTestRunner::class)
class PortableBackupTest {
    private val context = RuntimeEnvironment.getApplication()
    private val engine = WalletEngine()
    private val material = PortableWalletMaterial(engine)
    private val binding = BackupBinding(UUID.randomUUID().toString(), UUID.randomUUID().toString(), 1)
    private val backupPassword = "backup password".toCharArray()
    private val accounts = engine.deriveAccounts(PHRASE)
    /**
     * The expected list lists derived accounts 1, 2 and 0 under their network ids, in a different
     * order from the derivation.
     */
    private val expected = listOf(PublicWalletAccount("ethereum-sepolia", accounts[1].address), PublicWalletAccount("bnb-testnet", accounts[2].address),
        PublicWalletAccount("bitcoin-testnet", accounts[0].address))

    private fun message(block: () -> Unit): String? = runCatching(block).exceptionOrNull()?.message

    /**
     * Saves the restored material inside withRestored's callback, under the local PASSWORD rather
     * than the backup password.
     */
    private fun restoreInto(repository: WalletRepository, backup: PortableBackup, wanted: List<PublicWalletAccount>) =
        material.withRestored(backup, backupPassword, binding, wanted) { restored, rows ->
            repository.saveRestoredMaterial(restored, rows, PASSWORD.toCharArray())
        }

    @Test
    fun backsUpPhraseAndRestoresIntoEmptyRepository() {
        val source = WalletRepository(context, engine)
        source.importWallet(PHRASE)
        // Making the backup needs both the local wallet password and the backup password.
        val backup = source.portableBackup(PASSWORD.toCharArray(), backupPassword, binding, expected)
        // A separate suffix gives the target its own empty storage in the same context.
        val target = WalletRepository(context, engine, "_account_other")
        assertEquals("BACKUP_PASSWORD_OR_INTEGRITY_INVALID",
            message { material.withRestored(backup, "not the password".toCharArray(), binding, expected) { _, _ -> } })
        val other = engine.deriveAccounts(engine.createMnemonic())
        // Addresses from another mnemonic are rejected before anything is saved, so the target
        // still has no wallet.
        assertEquals("BACKUP_ADDRESS_MISMATCH", message { restoreInto(target, backup, listOf(PublicWalletAccount("ethereum-sepolia", other[1].address))) })
        assertFalse(target.hasWallet())
        restoreInto(target, backup, expected)
        assertTrue(target.hasPassword() && target.verifyStoredWallet(PASSWORD.toCharArray()))
        // The source already holds a wallet, so restoring into it is refused.
        assertEquals("本机钱包已存在，不会覆盖", message { restoreInto(source, backup, expected) })
    }

    @Test
    fun restoresEvmKeyMaterialThatSigns() {
        val key = "0x" + "4c0883a69102937d6231471b5dbb6204fe5129617082792ae468d01a3f362318"
        val address = "0x2c7536E3605D9C16a7a3D7b1898e529396a65c23"
        val keyMaterial = evmKey(key, address)
        val wanted = listOf(PublicWalletAccount("ethereum-sepolia", address))
        val target = WalletRepository(context, engine)
        // The key JSON is encrypted directly and restored with only its Ethereum address expected.
        restoreInto(target, material.encrypt(keyMaterial, backupPassword, binding, wanted), wanted)
        val account = target.loadAccounts().single { it.symbol == "ETH" }
        // Chain id 11_155_111 is the value TestnetClient expects for Sepolia in TestnetClientTest.
        val plan = EvmTransferPlan(account, RECIPIENT, "1", BigInteger.TEN.pow(18), BigInteger.ZERO, BigInteger.ONE,
            BigInteger.valueOf(21_000), BigInteger.valueOf(21_000), BigInteger.valueOf(11_155_111))
        // Decoding the signed bytes recovers the sender, which must equal the backed-up address in
        // lower case.
        val signed = TransactionDecoder.decode(Numeric.toHexString(target.signEvmTransfer(plan, PASSWORD.toCharArray()))) as SignedRawTransaction
        assertEquals(address.lowercase(), signed.from)
        assertEquals("BACKUP_PAYLOAD_INVALID", message { material.accounts(evmKey("0x" + "0".repeat(64), address)) })
        // A key whose JSON names another address is caught as an address mismatch.
        assertEquals("BACKUP_ADDRESS_MISMATCH", message { material.accounts(evmKey(key, RECIPIENT)) })
    }

    @Test
    fun mnemonicBackupRestoresOnlyTheSameWallet() {
        val backup = MnemonicBackup(engine)
        val envelope = backup.encrypt(PHRASE.toCharArray(), backupPassword, binding, accounts)
        var restored = ""
        backup.withRestoredMnemonic(envelope, backupPassword, binding, accounts) { restored = String(it) }
        assertEquals(PHRASE, restored)
        val other = engine.deriveAccounts(engine.createMnemonic())
        // Addresses are checked both when encrypting and when restoring, so a wrong account list
        // fails at either step.
        assertEquals("BACKUP_ADDRESS_MISMATCH", message { backup.encrypt(PHRASE.toCharArray(), backupPassword, binding, other) })
        assertEquals("BACKUP_ADDRESS_MISMATCH", message { backup.withRestoredMnemonic(envelope, backupPassword, binding, other) {} })
    }

    /**
     * Builds the key JSON these tests feed in: format, version, an account object holding the key,
     * and one Sepolia address entry.
     */
    private fun evmKey(key: String, address: String) = JSONObject()
        .put("format", "genesis-evm-key").put("version", 1)
        .put("account", JSONObject().put("id", UUID.randomUUID().toString()).put("address", address).put("source", "privateKey").put("privateKey", key))
        .put("addresses", JSONArray().put(JSONObject().put("networkId", "ethereum-sepolia").put("address", address)))
        .toString()
}
