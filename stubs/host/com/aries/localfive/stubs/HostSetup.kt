/*
 * Host side of the device stand-ins, run before every Robolectric test environment is set up:
 * - a fresh AndroidKeyStore provider made in this sandbox replaces any earlier one, as the device
 *   has its keystore installed before the app starts;
 * - the JVM's HttpURLConnection is taught the PATCH method, which Android's accepts and
 *   AccountApiClient uses to rename a wallet.
 */
package com.aries.localfive.stubs

import java.net.HttpURLConnection
import java.security.Security
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import sun.misc.Unsafe

class HostSetup : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreProvider())
        allowPatch()
    }

    @Suppress("DEPRECATION")
    private fun allowPatch() {
        val field = HttpURLConnection::class.java.getDeclaredField("methods")
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        unsafe.ensureClassInitialized(HttpURLConnection::class.java)
        val base = unsafe.staticFieldBase(field)
        val offset = unsafe.staticFieldOffset(field)
        val methods = unsafe.getObject(base, offset) as Array<*>
        if ("PATCH" !in methods) unsafe.putObject(base, offset, methods.map { it as String }.plus("PATCH").toTypedArray())
    }
}
