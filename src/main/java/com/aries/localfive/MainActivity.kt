/*
 * Hosts the update helper: creates and starts AppUpdates in onCreate with a lambda that always
 * returns true, resumes it in onResume, and destroys it before super.onDestroy.
 */
package com.aries.localfive

import android.app.Activity
import android.os.Bundle

class MainActivity : Activity() {
    private lateinit var updates: AppUpdates

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updates = AppUpdates(this) { true }
        updates.start()
    }

    override fun onResume() {
        super.onResume()
        updates.resume()
    }

    override fun onDestroy() {
        updates.destroy()
        super.onDestroy()
    }
}
