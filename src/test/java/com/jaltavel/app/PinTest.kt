/*
 * Checks PinGuard's lockout over the store Prefs keeps, and that Pin.verify takes only the right
 * PIN with a stored value in its full form.
 */
package com.jaltavel.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The PIN and its lockout, through the store Prefs keeps. */
@RunWith(RobolectricTestRunner::class)
class PinTest {

    @Test
    fun lockoutStartsAtFifthFailureDoublesAndClearsOnSuccess() {
        val context = RuntimeEnvironment.getApplication()
        // A new PinGuard for each call, so the count and the lock must survive in Prefs rather
        // than in the object.
        val guard = { PinGuard(Prefs.pinAttempts(context)) }
        repeat(4) { guard().recordFailure() }
        assertFalse(guard().isLocked())
        assertEquals(0L, guard().remainingLockMillis())

        guard().recordFailure()
        assertTrue(guard().isLocked())
        // The range leaves time for the test to run: 30 000 ms set at the fifth failure, a little
        // less when read.
        assertTrue(guard().remainingLockMillis() in 29_000L..30_000L)

        guard().recordFailure()
        // Sixth failure: one doubling, 30 000 shl 1 = 60 000 ms.
        assertTrue(guard().remainingLockMillis() in 59_000L..60_000L)

        repeat(10) { guard().recordFailure() }
        // Sixteen failures give 11 doublings, cut to 7; 30 000 shl 7 = 3 840 000 ms, capped at 3
        // 600 000.
        assertTrue(guard().remainingLockMillis() in 3_599_000L..3_600_000L)

        guard().recordSuccess()
        assertFalse(guard().isLocked())
        // Success set the count to 0, so one failure is the first again and does not lock.
        guard().recordFailure()
        assertFalse(guard().isLocked())
    }

    @Test
    fun verifyTakesOnlyTheRightPinAndAWellFormedValue() {
        val stored = Pin.create("4821")
        assertTrue(Pin.verify("4821", stored))
        assertFalse(Pin.verify("4822", stored))
        // The stored value must keep its "pbkdf2" tag and all its ':'-separated fields, or verify
        // is false even for the right PIN.
        assertFalse(Pin.verify("4821", stored.replaceFirst("pbkdf2", "sha1")))
        assertFalse(Pin.verify("4821", stored.substringBeforeLast(':')))
    }
}
