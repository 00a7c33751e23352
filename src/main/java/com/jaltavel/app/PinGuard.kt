package com.jaltavel.app

/**
 * Slows down PIN guessing. From the fifth wrong PIN in a row on, each wrong PIN locks PIN entry
 * for 30 s, doubled for each further one, at most one hour. A right PIN clears it all.
 */
class PinGuard(private val store: PinAttemptStore) {

    fun isLocked(): Boolean = remainingLockMillis() > 0

    /** 0 when not locked. */
    fun remainingLockMillis(): Long = (store.lockedUntil - System.currentTimeMillis()).coerceAtLeast(0)

    fun recordFailure() {
        val failures = store.failures + 1
        store.failures = failures
        if (failures >= FREE_FAILURES) {
            val doublings = (failures - FREE_FAILURES).coerceAtMost(MAX_DOUBLINGS)
            val lock = (FIRST_LOCK_MS shl doublings).coerceAtMost(MAX_LOCK_MS)
            store.lockedUntil = System.currentTimeMillis() + lock
        }
    }

    fun recordSuccess() {
        store.failures = 0
        store.lockedUntil = 0
    }

    private companion object {
        const val FREE_FAILURES = 5
        const val FIRST_LOCK_MS = 30_000L
        const val MAX_LOCK_MS = 3_600_000L

        // 30 s doubled 7 times is past the hour, so the shift never needs more.
        const val MAX_DOUBLINGS = 7
    }
}
