/*
 * Drives AppUpdates inside a Robolectric MainActivity against an AccountService stub on a fixed
 * port. The stub publishes an APK copied from the "update.apk" system property. The tests cover
 * the automatic check after window focus, the reply to a manual check for each service state, and
 * the download, verification and install-permission flow. They also check that tampered or foreign
 * packages are refused. Background work shows dialogs asynchronously, so tests take them in order
 * through awaitDialog and the shared `seen` counter.
 */
package com.aries.localfive

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import android.os.Looper
import com.aries.localfive.stubs.AccountService
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppUpdatesTest {
    /**
     * The service is not started here; until a test calls start(), a check gets the "unavailable"
     * reply the manual-check test expects first.
     */
    private val service = AccountService(8787)
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * The test uses a copy in the cache dir so it can overwrite the bytes without touching the
     * source file.
     */
    private val apk = File(activity.cacheDir, "published.apk").also { File(System.getProperty("update.apk")).copyTo(it) }

    @After
    fun stop() {
        controller.destroy()
        service.close()
    }

    /**
     * Counts the dialogs already returned, so each awaitDialog call yields the next one that
     * appears.
     */
    private var seen = 0

    /** Runs the main looper until the background work has shown the next dialog, in the order shown. */
    private fun awaitDialog(): AlertDialog {
        // 500 rounds of 20 ms bound the wait at about ten seconds before the test fails with "no
        // dialog".
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowDialog.getShownDialogs().getOrNull(seen)?.let { seen++; return it as AlertDialog }
            Thread.sleep(20)
        }
        error("no dialog")
    }

    private val AlertDialog.title get() = shadowOf(this).title.toString()
    private val AlertDialog.message get() = shadowOf(this).message.toString()

    private fun AlertDialog.clickPositive() {
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The installed app is build 1, signed with the certificate that signs the published APK. */
    private fun installedSignedLikeRelease() {
        // Copies the signers out of the published archive into the installed package info. Version
        // code 1 makes the published build 2 newer.
        val signers = activity.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)!!.signingInfo!!
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).apply {
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signers.apkContentsSigners) }
            longVersionCode = 1
        }
    }

    @Test
    fun automaticCheckOffersNewerBuildAfterFiveSeconds() {
        service.start().publish(apk, "0.4", 2, "修复")
        // The check starts after window focus and a further five seconds of main-looper time.
        controller.windowFocusChanged(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("发现新版本 0.4", awaitDialog().title)
    }

    @Test
    fun automaticCheckStaysQuietWithoutRelease() {
        service.start()
        controller.windowFocusChanged(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // The real sleep gives background work time to finish, so an empty dialog list means
        // nothing was offered rather than not yet shown.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Any>(), ShadowDialog.getShownDialogs())
    }

    @Test
    fun manualCheckAnswersForEachServiceState() {
        val updates = AppUpdates(activity) { true }
        updates.check()
        assertEquals("暂时无法检查更新，请稍后重试", awaitDialog().message)
        service.start().publish(apk, "0.3", 1, "")
        updates.check()
        // A published build 1 is answered with "already up to date", while build 2 on the next
        // publish is offered.
        assertEquals("当前已是最新版本", awaitDialog().message)
        service.publish(apk, "0.4", 2, "修复")
        updates.check()
        assertEquals("发现新版本 0.4", awaitDialog().title)
    }

    @Test
    fun downloadsVerifiesAndOpensInstallerOncePermitted() {
        installedSignedLikeRelease()
        service.start().publish(apk, "0.4", 2, "修复")
        val updates = AppUpdates(activity) { true }
        updates.check()
        awaitDialog().clickPositive()
        // After the positive click, a progress dialog appears, then the permission prompt, because
        // installs cannot be requested yet. The APK is already in cache/updates by then.
        assertEquals("正在更新", awaitDialog().title)
        assertEquals("允许安装钱包更新", awaitDialog().title)
        assertTrue(File(activity.cacheDir, "updates/update.apk").exists())
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // After the permission is granted, resume() shows the prompt again. Its positive button
        // starts an ACTION_VIEW on a content URI for the cached file.
        updates.resume()
        awaitDialog().clickPositive()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.aries.localfive.updates/updates/update.apk", intent.data.toString())
        // A second download in the same run is judged by its own manifest: another package is refused.
        service.publish(File(System.getProperty("other.apk")), "0.4", 2, "修复")
        updates.check()
        awaitDialog().clickPositive()
        // Skips the progress dialog so that the next one is the result.
        awaitDialog()
        assertEquals("更新未完成：安装包不属于此钱包", awaitDialog().message)
    }

    @Test
    fun refusesTamperedOrForeignPackages() {
        service.start().publish(apk, "0.4", 2, "修复")
        val updates = AppUpdates(activity) { true }
        updates.check()
        awaitDialog().clickPositive()
        awaitDialog()
        // Without installedSignedLikeRelease, the installed signer differs from the APK's, so the
        // signature check fails.
        assertEquals("更新未完成：安装包签名不匹配", awaitDialog().message)
        val bytes = apk.readBytes()
        // Changes the last byte of the published file. The checksum failure is then reported, even
        // though the signer still differs from the installed one.
        apk.writeBytes(bytes.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() })
        updates.check()
        awaitDialog().clickPositive()
        awaitDialog()
        assertEquals("更新未完成：安装包校验失败", awaitDialog().message)
    }
}
