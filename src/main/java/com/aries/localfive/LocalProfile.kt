/*
 * Display name and auto-lock seconds as read from stored profile.
 */
package com.aries.localfive

data class LocalProfile(
    val displayName: String,
    val autoLockSeconds: Int
)
