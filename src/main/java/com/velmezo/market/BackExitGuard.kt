/*
 * Exits only on a second back press within the window; the first press arms the guard, and an exit
 * disarms it.
 */
package com.velmezo.market

class BackExitGuard(
    private val windowMillis: Long = 2_000L,
) {
    // Long.MIN_VALUE means no earlier back press is pending.
    private var lastBackAtMillis = Long.MIN_VALUE

    fun shouldExit(nowMillis: Long): Boolean {
        // While disarmed, subtracting Long.MIN_VALUE from a non-negative time overflows to a
        // negative value, so that press never exits.
        val elapsed = nowMillis - lastBackAtMillis
        if (elapsed in 0..windowMillis) {
            lastBackAtMillis = Long.MIN_VALUE
            return true
        }

        lastBackAtMillis = nowMillis
        return false
    }
}
