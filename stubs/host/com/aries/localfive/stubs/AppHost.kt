/*
 * The app's host on this machine, standing in for the device: starts the stand-in account,
 * backup and update service on 127.0.0.1:8787 (update_base_url), optionally publishing an APK
 * (args: apk version build notes), then launches MainActivity under Robolectric with window
 * focus, runs its main looper for app.seconds (default 8) and prints each dialog it shows.
 */
package com.aries.localfive.stubs

import android.app.AlertDialog
import android.os.Looper
import com.aries.localfive.MainActivity
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

object AppHost {
    @JvmStatic
    fun main(args: Array<String>) {
        val service = AccountService(8787).start()
        if (args.size >= 4) service.publish(File(args[0]), args[1], args[2].toLong(), args[3])
        val result = JUnitCore.runClasses(Launch::class.java)
        result.failures.forEach { println(it.trace) }
        service.close()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    class Launch {
        @Test
        fun run() {
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            controller.windowFocusChanged(true)
            println("MainActivity started")
            var shown = 0
            repeat(System.getProperty("app.seconds", "8").toInt()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                Thread.sleep(250)
                shadowOf(Looper.getMainLooper()).idle()
                ShadowDialog.getShownDialogs().drop(shown).forEach { dialog ->
                    val alert = shadowOf(dialog as AlertDialog)
                    println("Dialog: ${alert.title} | ${alert.message}")
                }
                shown = ShadowDialog.getShownDialogs().size
            }
            controller.pause().stop().destroy()
            println("MainActivity destroyed")
        }
    }
}
