/*
 * Host side of the AndroidKeyStore stand-in: before every Robolectric test environment is set
 * up, a fresh provider made in this sandbox replaces any earlier one.
 */
package com.aries.localfive.stubs

import java.security.Security
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class AndroidKeyStoreInstaller : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreProvider())
    }
}
