/*
 * Checks an update server for a newer build, then downloads, verifies and hands the package to the
 * system installer. A main-thread handler polls every minute, and network work runs on one
 * background executor whose results come back through runOnUiThread. The download is streamed into
 * a partial file, hashed with SHA-256 and size-checked against the release metadata. Package name,
 * version code and signer set are then compared with the installed app before the file is renamed
 * for installation. A busy flag keeps checks, the offer dialog and downloads from overlapping, and
 * awaitingPermission with pendingFile lets resume() re-offer an install after the user grants
 * permission.
 */
package com.aries.localfive

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Automatic checks and offers only happen while canPrompt returns true, and manual checks ignore
 * it for showing the offer.
 */
internal class AppUpdates(
    private val activity: Activity,
    private val canPrompt: () -> Boolean,
) {
    private val base = activity.getString(R.string.update_base_url).trimEnd('/')
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private var busy = false
    /**
     * Starting one interval in the past makes the first automatic check pass the throttle, because
     * elapsedRealtime minus -900000 is at least 900000.
     */
    private var lastCheck = -CHECK_INTERVAL_MS
    private var pendingFile: File? = null
    private var awaitingPermission = false
    /**
     * Holds the build the user postponed, so automatic checks stop re-offering it. Zero means
     * nothing is deferred.
     */
    private var deferredBuild = 0L

    init {
        val url = URL(base)
        // Plain HTTP is only accepted for local emulator hosts.
        require(url.protocol == "https" || (url.protocol == "http" && url.host in setOf("10.0.2.2", "127.0.0.1")))
        // Paths are appended to base by string concatenation, so credentials, a query or a
        // fragment in the base URL are rejected.
        require(url.userInfo == null && url.query == null && url.ref == null)
    }

    /**
     * Reposts itself every minute whatever happens. The 15-minute throttle in check limits real
     * requests, and only while the window has focus.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (activity.hasWindowFocus() && canPrompt()) check(manual = false)
            handler.postDelayed(this, MAIN_CHECK_POLL_MS)
        }
    }

    fun start() {
        handler.postDelayed(ticker, MAIN_CHECK_START_DELAY_MS)
    }
    /**
     * Removes every pending callback, including the ticker, and interrupts running work. UI
     * callbacks that still arrive check isFinishing and isDestroyed.
     */
    fun destroy() {
        handler.removeCallbacksAndMessages(null)
        executor.shutdownNow()
    }
    /**
     * Acts only after promptInstall set awaitingPermission and the user has since granted install
     * permission, then re-offers the file that was already downloaded.
     */
    fun resume() {
        if (!awaitingPermission || !activity.packageManager.canRequestPackageInstalls()) return
        awaitingPermission = false
        pendingFile?.let { file ->
            AlertDialog.Builder(activity).setTitle("更新已下载").setMessage("是否现在安装？")
                .setNegativeButton("稍后", null)
                .setPositiveButton("安装") { _, _ -> promptInstall(file) }.show()
        }
    }

    /**
     * Read fresh from the package manager on each use, so it reflects the build currently
     * installed.
     */
    private val currentBuild: Long
        get() = activity.packageManager.getPackageInfo(activity.packageName, 0).run {
            if (Build.VERSION.SDK_INT >= 28) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()
        }

    fun check(manual: Boolean = true) {
        // Manual checks skip the throttle but not busy. For example, an automatic call 600000 ms
        // after the last check returns, since 600000 < 900000.
        if (busy || !manual && SystemClock.elapsedRealtime() - lastCheck < CHECK_INTERVAL_MS) return
        busy = true
        lastCheck = SystemClock.elapsedRealtime()
        executor.execute {
            val latest = runCatching {
                val connection = connection("/v1/updates/android-debug/latest")
                try {
                    when (connection.responseCode) {
                        // 204 means no release is published. It yields null, which onChecked
                        // treats as up to date.
                        HttpURLConnection.HTTP_NO_CONTENT -> null
                        HttpURLConnection.HTTP_OK -> {
                            val body = connection.inputStream.use {
                                val out = ByteArrayOutputStream(); val buffer = ByteArray(4096)
                                while (true) {
                                    val read = it.read(buffer); if (read < 0) break
                                    // Caps the metadata body at 32768 bytes. The require throws
                                    // inside runCatching, so an oversized body becomes a failure
                                    // result.
                                    require(out.size() + read <= 32768); out.write(buffer, 0, read)
                                }
                                out.toByteArray()
                            }
                            AppRelease.parse(JSONObject(String(body, Charsets.UTF_8)))
                        }
                        else -> error("更新服务器暂时不可用")
                    }
                } finally {
                    connection.disconnect()
                }
            }
            // Always delivered on the UI thread, where busy is cleared.
            activity.runOnUiThread { onChecked(latest, manual) }
        }
    }

    private fun connection(path: String) = (URL(base + path).openConnection() as HttpURLConnection).apply {
        // Redirects are not followed, so a 3xx fails the status checks instead of fetching from
        // another host.
        connectTimeout = 15_000; readTimeout = 30_000; instanceFollowRedirects = false
    }

    private fun onChecked(result: Result<AppRelease?>, manual: Boolean) {
        busy = false
        if (activity.isFinishing || activity.isDestroyed) return
        result.onSuccess { release ->
            if (release == null || release.build <= currentBuild) {
                if (manual) message("当前已是最新版本")
            } else if ((manual || canPrompt()) && (manual || deferredBuild != release.build)) {
                // Stays busy while the dialog is open so the ticker cannot stack dialogs. Each
                // button and cancel clears it.
                busy = true
                AlertDialog.Builder(activity).setTitle("发现新版本 ${release.version}")
                    .setMessage("${release.notes}\n\n下载后由系统确认安装，钱包数据将保留。")
                    .setNegativeButton("稍后再说") { _, _ -> deferredBuild = release.build; busy = false }
                    .setOnCancelListener { deferredBuild = release.build; busy = false }
                    .setPositiveButton("立即更新") { _, _ -> busy = false; download(release) }.show()
            }
        }.onFailure { if (manual) message("暂时无法检查更新，请稍后重试") }
    }

    private fun download(release: AppRelease) {
        if (busy) return; busy = true
        val dialog = AlertDialog.Builder(activity).setTitle("正在更新").setMessage("正在下载安装包并校验，请稍候…")
            .setCancelable(false).show()
        executor.execute {
            val result = runCatching {
                val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
                // Data goes to download.part first and only becomes update.apk after every check
                // passes.
                val partial = File(dir, "download.part"); val apk = File(dir, "update.apk")
                val connection = connection(release.downloadPath)
                try {
                    check(connection.responseCode == HttpURLConnection.HTTP_OK) { "下载失败" }
                    val digest = MessageDigest.getInstance("SHA-256"); var size = 0L
                    connection.inputStream.use { input ->
                        partial.outputStream().use { output ->
                            val buffer = ByteArray(65536)
                            while (true) {
                                val read = input.read(buffer); if (read < 0) break
                                // Checks the size per chunk, so a stream longer than advertised
                                // aborts before the rest is written.
                                size += read; check(size <= release.size) { "安装包大小不符" }
                                digest.update(buffer, 0, read); output.write(buffer, 0, read)
                            }
                        }
                    }
                    // Produces lowercase two-digit hex, so release.sha256 must match in that form.
                    check(size == release.size && digest.digest().joinToString("") { "%02x".format(it) } == release.sha256) { "安装包校验失败" }
                    verifyPackage(partial, release)
                    check(partial.renameTo(apk)) { "无法保存安装包" }; apk
                } finally {
                    // After a successful rename the partial file no longer exists. On any failure
                    // this removes the leftover.
                    connection.disconnect(); partial.delete()
                }
            }
            activity.runOnUiThread {
                busy = false
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                dialog.dismiss()
                // The file is kept in pendingFile so resume() can offer it again after a
                // permission detour.
                result.onSuccess { pendingFile = it; promptInstall(it) }
                    .onFailure { message("更新未完成：${it.message ?: "请稍后重试"}") }
            }
        }
    }

    /**
     * Throws on any mismatch. download's runCatching turns the exception's message into the shown
     * error.
     */
    private fun verifyPackage(file: File, release: AppRelease) {
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        val manager = activity.packageManager
        val candidate = manager.getPackageArchiveInfo(file.absolutePath, flags)
        checkNotNull(candidate) { "无法识别安装包" }
        val installed = manager.getPackageInfo(activity.packageName, flags)
        check(candidate.packageName == activity.packageName) { "安装包不属于此钱包" }
        val build = if (Build.VERSION.SDK_INT >= 28) candidate.longVersionCode else {
            @Suppress("DEPRECATION") candidate.versionCode.toLong()
        }
        // Must equal the advertised build and exceed the installed one, which rejects downgrades
        // and mislabelled packages.
        check(build == release.build && build > currentBuild) { "版本不符或存在降级" }
        fun signatures(info: android.content.pm.PackageInfo) = if (Build.VERSION.SDK_INT >= 28) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") info.signatures
        }
        // The downloaded package must carry exactly the signers of the installed app.
        val expected = signatures(installed)
        val actual = signatures(candidate)
        // Compares signer sets, and an empty or missing set on either side counts as a mismatch.
        check(!expected.isNullOrEmpty() && !actual.isNullOrEmpty() &&
            expected.toSet() == actual.toSet()) { "安装包签名不匹配" }
    }

    private fun promptInstall(file: File) {
        try {
            if (!activity.packageManager.canRequestPackageInstalls()) {
                // resume() uses this flag to retry once the user returns from settings.
                awaitingPermission = true
                AlertDialog.Builder(activity).setTitle("允许安装钱包更新")
                    .setMessage("请在系统设置中允许此应用安装更新，然后返回钱包继续。")
                    .setNegativeButton("稍后", null)
                    .setPositiveButton("去设置") { _, _ ->
                        activity.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${activity.packageName}"),
                            ),
                        )
                    }.show()
                return
            }
            // getUriForFile throws if no provider with this authority covers the file. The catch
            // below reports that.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", file)
            activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: Exception) { message("无法打开系统安装器，请稍后重试") }
    }

    private fun message(text: String) =
        AlertDialog.Builder(activity).setTitle("软件更新").setMessage(text).setPositiveButton("确定", null).show()

    private companion object {
        // 15 minutes, or 900000 ms, between automatic checks.
        const val CHECK_INTERVAL_MS = 15 * 60 * 1_000L
        const val MAIN_CHECK_POLL_MS = 60_000L
        const val MAIN_CHECK_START_DELAY_MS = 5_000L
    }
}
