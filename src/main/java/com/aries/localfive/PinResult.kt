/*
 * PIN check outcome: success, wrong with attempts left, or timed lockout.
 */
package com.aries.localfive

sealed class PinResult {
    data object Success : PinResult()
    data class Incorrect(val remainingAttempts: Int) : PinResult()
    data class Locked(val remainingSeconds: Int) : PinResult()
}
