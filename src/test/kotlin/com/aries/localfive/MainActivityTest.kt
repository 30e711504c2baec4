/*
 * Checks that MainActivity, with its update helper, runs through setup, pause, stop and destroy
 * without finishing early or throwing.
 */
package com.aries.localfive

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsResumesAndDestroys() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(controller.get().isFinishing)
        controller.pause().stop().destroy()
        assertTrue(controller.get().isDestroyed)
    }
}
