/*
 * Exercises LocalAuthRepository with a clock the test controls. It covers registration with name
 * cleanup, PIN checks and PIN changes, the lockout after five failures, input validation and
 * clearing the profile. Results are compared as PinResult values carrying attempts left or seconds
 * of lockout remaining.
 */
package com.aries.localfive

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalAuthRepositoryTest {
    /**
     * A millisecond clock read through the lambda, so tests move time forward by adding to `now`.
     */
    private var now = 1_000_000L
    private val repository = LocalAuthRepository(RuntimeEnvironment.getApplication(), { now })

    @Test
    fun registersVerifiesAndChangesPin() {
        repository.register("  Ann   Lee ", "123456")
        // Inner runs of spaces collapse to one and the ends are trimmed. A new profile gets an
        // auto-lock of 600.
        assertEquals(LocalProfile("Ann Lee", 600), repository.profile())
        assertEquals(PinResult.Success, repository.verifyPin("123456"))
        // A wrong old PIN in changePin counts as a failed attempt, leaving 4.
        assertEquals(PinResult.Incorrect(4), repository.changePin("000000", "654321"))
        assertEquals(PinResult.Success, repository.changePin("123456", "654321"))
        // The success at changePin reset the counter, so this failure shows 4 again.
        assertEquals(PinResult.Incorrect(4), repository.verifyPin("123456"))
        assertEquals(PinResult.Success, repository.verifyPin("654321"))
        assertThrows(IllegalArgumentException::class.java) { repository.register("Bob", "111111") }
    }

    @Test
    fun locksForThirtySecondsAfterFiveFailures() {
        repository.register("Ann", "123456")
        (4 downTo 1).forEach { assertEquals(PinResult.Incorrect(it), repository.verifyPin("000000")) }
        assertEquals(PinResult.Locked(30), repository.verifyPin("000000"))
        now += 28_800
        // Even the right PIN is refused while locked, and the remaining time rounds up.
        assertEquals(PinResult.Locked(2), repository.verifyPin("123456"))
        // Exactly 30 seconds have now passed since the lock. It is lifted and the counter reset,
        // so the next wrong PIN shows 4 left.
        now += 1_200
        assertEquals(PinResult.Success, repository.verifyPin("123456"))
        assertEquals(PinResult.Incorrect(4), repository.verifyPin("000000"))
    }

    @Test
    fun validatesNamePinAndAutoLockThenClears() {
        // PINs must be six digits, so "12345a" and "1234" fail. A 25-character name is too long.
        // An auto-lock of 60 is accepted but 61 is not.
        assertThrows(IllegalArgumentException::class.java) { repository.register("Ann", "12345a") }
        assertThrows(IllegalArgumentException::class.java) { repository.register("x".repeat(25), "123456") }
        repository.register("Ann", "123456")
        assertThrows(IllegalArgumentException::class.java) { repository.changePin("123456", "1234") }
        repository.updateDisplayName(" Ann  B ")
        repository.updateAutoLockSeconds(60)
        assertThrows(IllegalArgumentException::class.java) { repository.updateAutoLockSeconds(61) }
        assertEquals(LocalProfile("Ann B", 60), repository.profile())
        repository.clearProfile()
        assertFalse(repository.hasProfile())
        // Once the profile is cleared, verifyPin throws instead of returning a PinResult.
        assertThrows(IllegalStateException::class.java) { repository.verifyPin("123456") }
    }
}
