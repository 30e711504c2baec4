package com.aries.localfive

import android.os.SystemClock

/** Monotonic clock source used by [MultiWalletRepository]. */
internal val elapsedRealtimeClock: () -> Long = SystemClock::elapsedRealtime
