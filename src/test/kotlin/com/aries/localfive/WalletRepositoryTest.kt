/*
 * Robolectric tests that drive WalletRepository and WalletEngine with one fixed test phrase and a
 * fixed password. Each test gets its own repository over the test application context, because
 * JUnit builds a new instance for every test method. The tests cover address derivation, wallet
 * creation, saving with a password, import, deletion and metadata migration. Many cases check the
 * exact exception text that the repository throws. plan() builds one EVM transfer from the
 * phrase's second derived account, which signsEvmTransferFromPhrase decodes back with web3j, and
 * protectsLegacyWallet uses it too.
 */
package com.aries.localfive

import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.web3j.crypto.SignedRawTransaction
import org.web3j.crypto.TransactionDecoder
import org.web3j.utils.Numeric

@RunWith(RobolectricTestRunner::class)
class WalletRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val engine = WalletEngine()
    private val repository = WalletRepository(context, engine)

    /**
     * Gives the thrown exception's message, or null when the block finishes normally, so an
     * assertEquals on the text fails both when nothing is thrown and when the wrong error is
     * thrown.
     */
    private fun message(block: () -> Unit): String? = runCatching(block).exceptionOrNull()?.message

    @Test
    fun derivesPublishedAddressesAndNewPhrases() {
        // The expected list is in the order that deriveAccounts returns. The second and third
        // entries are the same 0x address, so index 1, which plan() uses, is an EVM account.
        assertEquals(
            listOf(
                "tb1q6rz28mcfaxtmd6v789l9rrlrusdprr9pqcpvkl",
                "0x9858EfFD232B4033E47d90003D41EC34EcaEda94",
                "0x9858EfFD232B4033E47d90003D41EC34EcaEda94",
                "TUEZSdKsoDHQMeZwihtdoBiN46zxhGWYdH",
                "rHsMGQEkVNJmpGWs8XUBoTBiAAbwxZN5v3",
            ),
            engine.deriveAccounts(PHRASE).map { it.address },
        )
        val (mnemonic, accounts) = repository.createWallet()
        assertEquals(12, MnemonicNormalizer.wordCount(mnemonic))
        assertTrue(engine.isValidMnemonic(mnemonic))
        assertEquals(engine.deriveAccounts(mnemonic), accounts)
        // replace changes the single "about" into a twelfth "abandon". Every word is still a valid
        // word, yet the phrase is expected to be rejected.
        assertFalse(engine.isValidMnemonic(PHRASE.replace("about", "abandon")))
    }

    @Test
    fun createsWalletWithPasswordThatLoadAndVerifyNeed() {
        val (mnemonic, accounts) = repository.createWallet()
        repository.saveCreatedWallet(mnemonic, accounts, PASSWORD.toCharArray())
        assertTrue(repository.hasWallet() && repository.hasPassword())
        assertEquals(accounts, repository.loadAccounts())
        assertTrue(repository.verifyStoredWallet(PASSWORD.toCharArray()))
        // A wallet saved with a password refuses the check without one, and it also refuses a
        // wrong password, each with its own message.
        assertEquals("此钱包已设置独立密码，请输入密码", message { repository.verifyStoredWallet() })
        assertEquals("钱包密码不正确", message { repository.verifyStoredWallet("wrong-password".toCharArray()) })
        repository.deleteWallet()
        assertFalse(repository.hasWallet())
        // After deleteWallet, loadAccounts throws IllegalStateException instead of returning an
        // empty list.
        assertThrows(IllegalStateException::class.java) { repository.loadAccounts() }
    }

    @Test
    fun importsNormalisedPhraseAndRederivesOldMetadata() {
        assertEquals("助记词无效，请检查单词和顺序", message { repository.importWallet(PHRASE.replace("about", "zebra")) })
        // Upper case, runs of spaces and newlines, and blanks at both ends must still import. No
        // password is set, so verifyStoredWallet() with no argument succeeds later.
        val accounts = repository.importWallet("  " + PHRASE.uppercase().replace(" ", "   \n") + " ")
        assertFalse(repository.hasPassword())
        // Mode 0 is Context.MODE_PRIVATE, and these are the same preferences the repository keeps
        // its public metadata in.
        val metadata = context.getSharedPreferences("localfive_public_wallet", 0)
        // Replaces the metadata with schema 1 and a stale ETH address, and commit writes it at
        // once. loadAccounts must then still return the derived accounts and rewrite the stored
        // entries to schema 2 with the real address.
        metadata.edit().clear().putInt("schema_version", 1).putString("ETH_address", "0x0").commit()
        assertEquals(accounts, repository.loadAccounts())
        assertEquals(2, metadata.getInt("schema_version", 0))
        assertEquals(accounts[1].address, metadata.getString("ETH_address", null))
        assertTrue(repository.verifyStoredWallet())
    }

    @Test
    fun protectsLegacyWallet() {
        repository.importWallet(PHRASE)
        // Adds a password to a wallet imported without one. After that, signing without the
        // password fails, and a second protectLegacy is refused.
        repository.protectLegacy(PASSWORD.toCharArray())
        assertTrue(repository.hasPassword())
        assertEquals("此钱包已设置独立密码，请输入密码", message { repository.signEvmTransfer(plan()) })
        assertTrue(repository.verifyStoredWallet(PASSWORD.toCharArray()))
        assertEquals("此钱包已经设置独立密码", message { repository.protectLegacy(PASSWORD.toCharArray()) })
    }

    @Test
    fun signsEvmTransferFromPhrase() {
        repository.importWallet(PHRASE)
        val plan = plan()
        // The raw signed bytes are turned into hex and decoded by web3j. The cast fails if the
        // result carries no signature.
        val signed = TransactionDecoder.decode(Numeric.toHexString(repository.signEvmTransfer(plan))) as SignedRawTransaction
        assertEquals(listOf(plan.nonce, plan.gasPriceWei, plan.gasLimit, plan.amountWei), listOf(signed.nonce, signed.gasPrice, signed.gasLimit, signed.value))
        // web3j reports the recipient in lower case, so the checksummed RECIPIENT is lowered to
        // compare.
        assertEquals(RECIPIENT.lowercase(), signed.to)
        assertEquals(11155111L, signed.chainId)
        // from is recovered from the signature, so this shows that the key of accounts[1] signed
        // the transfer.
        assertEquals(plan.account.address.lowercase(), signed.from)
        assertEquals("测试网 Chain ID 不匹配", message { repository.signEvmTransfer(plan.copy(chainId = BigInteger.valueOf(97))) })
        assertEquals("收款地址格式不正确", message { repository.signEvmTransfer(plan.copy(toAddress = "0x12")) })
    }

    private fun plan(): EvmTransferPlan {
        val account = engine.deriveAccounts(PHRASE)[1]
        val gasPrice = BigInteger.valueOf(2_000_000_000)
        return EvmTransferPlan(account, RECIPIENT, "0.01", BigInteger.TEN.pow(16), BigInteger.valueOf(3), gasPrice,
            BigInteger.valueOf(21_000), gasPrice * BigInteger.valueOf(21_000), BigInteger.valueOf(11_155_111))
    }

    companion object {
        /**
         * Eleven "abandon" and a final "about" make a widely used BIP-39 test phrase, so the
         * expected addresses can be compared with other wallets.
         */
        const val PHRASE = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
        const val PASSWORD = "correct horse 1"
        const val RECIPIENT = "0x52908400098527886E0F7030069857D2E4169EE7"
    }
}
