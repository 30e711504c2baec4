/*
 * Checks that AccountSessionStore keeps sessions apart per storage suffix and refuses or wipes
 * expired ones. It also checks how AccountStorageRouter hands out suffixes when legacy unsuffixed
 * data exists.
 */
package com.aries.localfive

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountSessionStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun session(expiresAt: Instant) =
        UnifiedAccountSession("t".repeat(40), expiresAt.toString(), UnifiedAccount("a-1", "Ann", "2026-01-01T00:00:00Z"))

    @Test
    fun savesLoadsAndClearsPerSuffix() {
        val store = AccountSessionStore(context, "_account_a1")
        val saved = session(Instant.now().plusSeconds(3600))
        store.save(saved)
        assertEquals(saved, store.load())
        // A store without a suffix cannot see the session saved under "_account_a1".
        assertNull(AccountSessionStore(context).load())
        store.clear()
        assertNull(store.load())
    }

    @Test
    fun refusesAndWipesExpiredSessions() {
        val store = AccountSessionStore(context)
        // A session that has already expired is refused at save time.
        assertThrows(IllegalArgumentException::class.java) { store.save(session(Instant.now().minusSeconds(1))) }
        store.save(session(Instant.now().plusMillis(300)))
        Thread.sleep(400)
        // A session that expires after 300 ms is read back as null after 400 ms. The whole
        // unsuffixed preferences file is also left empty, not just hidden.
        assertNull(store.load())
        assertEquals(emptyMap<String, Any>(), context.getSharedPreferences("localfive_account_session", 0).all)
    }

    @Test
    fun firstAccountWithLegacyDataClaimsTheUnsuffixedStorage() {
        val router = AccountStorageRouter(context)
        // Without legacy data the suffix is "_account_" plus the id without its dash, so "ab-12"
        // becomes "_account_ab12".
        assertEquals("_account_ab12", router.storageSuffixFor("ab-12", legacyDataExists = false))
        assertEquals("", router.storageSuffixFor("cd-34", legacyDataExists = true))
        // The first account seen while legacy data exists claims the empty suffix and keeps it on
        // later calls. A different account after that still gets its own suffix.
        assertEquals("", router.storageSuffixFor("cd-34", legacyDataExists = true))
        assertEquals("_account_ef56", router.storageSuffixFor("ef-56", legacyDataExists = true))
    }
}
