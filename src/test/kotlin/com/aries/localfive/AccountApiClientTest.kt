/*
 * Runs AccountApiClient and BackupApiClient against a local AccountService stub, which each test
 * instance starts at construction and closes after the test. The tests cover registration, login
 * and logout, and how failures map to status and error codes. They also cover wallet metadata
 * creation under collection revisions, listing by sortOrder, and renames guarded by wallet
 * revision. Cloud backups are checked for upload, history and download, with consent, conflict,
 * foreign-account and expired-session errors. Service errors are read from AccountApiException,
 * while backup errors and input checks come out as exception messages.
 */
package com.aries.localfive

import com.aries.localfive.stubs.AccountService
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountApiClientTest {
    /**
     * The stub is started here so that its baseUrl is ready when the client on the next line is
     * built.
     */
    private val service = AccountService(0).start()
    private val client = AccountApiClient(service.baseUrl)
    private val addresses = listOf(PublicWalletAccount("ethereum-sepolia", "0x9858EfFD232B4033E47d90003D41EC34EcaEda94"))

    @After
    fun stop() = service.close()

    /**
     * Returns the thrown AccountApiException so callers can assert on statusCode and errorCode.
     */
    private fun failure(block: () -> Unit) = assertThrows(AccountApiException::class.java, block)

    @Test
    fun registersLogsInAndLogsOut() {
        val registered = client.register("Ann", "ann@example.test", "secret password", 30)
        assertEquals("Ann", registered.account.displayName)
        // A second registration with the same email gets 409 even when its password differs.
        assertEquals(409, failure { client.register("Ann", "ann@example.test", "other", 30) }.statusCode)
        failure { client.login("ann@example.test", "wrong password", 30) }.let {
            assertEquals(401, it.statusCode)
            assertEquals("INVALID_CREDENTIALS", it.errorCode)
        }
        val session = client.login("ann@example.test", "secret password", 30)
        assertEquals(registered.account, session.account)
        client.logout(session.sessionToken)
        // Only the logged-out token is rejected with 401; the token from registration still works
        // on the next line, so sessions end one token at a time.
        assertEquals(401, failure { client.listWallets(session.sessionToken) }.statusCode)
        client.listWallets(registered.sessionToken)
        service.close()
        // Once the stub is closed, the connection failure surfaces as ACCOUNT_SERVICE_UNAVAILABLE
        // rather than as a plain I/O error.
        assertEquals("ACCOUNT_SERVICE_UNAVAILABLE", failure { client.login("ann@example.test", "secret password", 30) }.errorCode)
    }

    @Test
    fun createsListsAndRenamesSyncedWallets() {
        val token = client.register("Ann", "ann@example.test", "secret password", 30).sessionToken
        // The name comes back trimmed, and expectedRevision 0 matches the still-empty collection.
        val second = client.createWalletMetadata(token, " Savings ", "imported", addresses, sortOrder = 2, expectedRevision = 0)
        assertEquals("Savings", second.displayName)
        // Revision 0 is stale after the first create, so reusing it gets 409.
        assertEquals(409, failure { client.createWalletMetadata(token, "Stale", "created", addresses, 1, expectedRevision = 0) }.statusCode)
        val first = client.createWalletMetadata(token, "Main", "created", addresses, sortOrder = 1, expectedRevision = 1)
        val collection = client.listWallets(token)
        // Listing follows sortOrder, so Main (1) comes before Savings (2) even though Savings was
        // created first.
        assertEquals(listOf(first.walletId, second.walletId), collection.wallets.map { it.walletId })
        assertEquals(2, collection.revision)
        // The rename keeps the accounts and returns the wallet at revision 2; calling again with
        // the old `second` object then gets 409 because its revision no longer matches.
        val renamed = client.updateWalletMetadata(token, second, "Trip")
        assertEquals(listOf("Trip", 2, addresses), listOf(renamed.displayName, renamed.revision, renamed.accounts))
        assertEquals(409, failure { client.updateWalletMetadata(token, second, "Again") }.statusCode)
        // These bad inputs throw IllegalArgumentException with a message instead of
        // AccountApiException: a blank name, an unknown source, and an empty address list.
        listOf(
            "钱包名称应为 1 至 40 个字符" to { client.createWalletMetadata(token, " ", "created", addresses, 0, 2) },
            "钱包来源无效" to { client.createWalletMetadata(token, "A", "copied", addresses, 0, 2) },
            "钱包至少需要一个公开地址" to { client.createWalletMetadata(token, "A", "created", emptyList(), 0, 2) },
        ).forEach { (text, call) -> assertEquals(text, assertThrows(IllegalArgumentException::class.java) { call() }.message) }
    }

    @Test
    fun uploadsListsAndDownloadsCloudBackups() {
        val session = client.register("Ann", "ann@example.test", "secret password", 30)
        val walletId = client.createWalletMetadata(session.sessionToken, "Main", "created", addresses, 0, 0).walletId
        val backups = BackupApiClient(session, {}, service.baseUrl)
        val password = "backup password".toCharArray()
        // Each backup is bound to this account, this wallet and the given revision, so the binding
        // travels with the ciphertext.
        fun backup(revision: Long) = PortableBackupCrypto.encrypt("material $revision".toByteArray(), password,
            BackupBinding(session.account.accountId, walletId, revision))
        // An upload with the consent flag false is refused, and an empty history raises an error
        // instead of returning an empty list.
        assertEquals("BACKUP_CONSENT_REQUIRED", assertThrows(IllegalArgumentException::class.java) { backups.upload(backup(1), 0, false) }.message)
        assertEquals("BACKUP_NO_HISTORY", assertThrows(IllegalStateException::class.java) { backups.history(walletId) }.message)
        backups.upload(backup(1), 0, true)
        // The second argument is the revision expected to be current: 0 for the first upload and 1
        // for the second. Repeating 1 after that gives BACKUP_CONFLICT.
        val second = backups.upload(backup(2), 1, true)
        assertEquals("BACKUP_CONFLICT", assertThrows(IllegalStateException::class.java) { backups.upload(backup(2), 1, true) }.message)
        val history = backups.history(walletId)
        assertEquals(listOf(1L, 2L), history.map { it.revision })
        // The record returned by upload equals its history entry, so it can be passed straight to
        // download.
        assertEquals(second, history[1])
        val restored = backups.download(second)
        assertEquals("material 2", String(PortableBackupCrypto.decrypt(restored, password, restored.binding)))
        val other = BackupApiClient(client.register("Bob", "bob@example.test", "secret password", 30), {}, service.baseUrl)
        // Another account sees the same BACKUP_NO_HISTORY as an empty wallet, not an access error.
        assertEquals("BACKUP_NO_HISTORY", assertThrows(IllegalStateException::class.java) { other.history(walletId) }.message)
        val expired = BackupApiClient(session.copy(sessionToken = UUID.randomUUID().toString()), {}, service.baseUrl)
        // An unknown random token is reported as BACKUP_SESSION_EXPIRED.
        assertEquals("BACKUP_SESSION_EXPIRED", assertThrows(IllegalStateException::class.java) { expired.history(walletId) }.message)
    }
}
