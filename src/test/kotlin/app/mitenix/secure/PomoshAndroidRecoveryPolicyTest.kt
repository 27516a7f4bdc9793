/*
 * Pins the counting rules of PomoshAndroidRecoveryPolicy by feeding it sequences of proof and
 * transport failures and comparing the returned actions. Every third consecutive proof failure
 * asks for RESTART_TUNNEL, and after three restarts the next one turns into GIVE_UP. A success
 * answers MARK_PROTECTED and clears the failure streak, and a transport failure restarts at once.
 */
package app.mitenix.secure

import app.mitenix.secure.PomoshAndroidRecoveryAction.GIVE_UP
import app.mitenix.secure.PomoshAndroidRecoveryAction.MARK_PROTECTED
import app.mitenix.secure.PomoshAndroidRecoveryAction.NONE
import app.mitenix.secure.PomoshAndroidRecoveryAction.RESTART_TUNNEL
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PomoshAndroidRecoveryPolicyTest {
    private val policy = PomoshAndroidRecoveryPolicy()

    /**
     * Calls onProofFailure count times in order and collects each action; the policy's state
     * carries across the list and across calls.
     */
    private fun proofFailures(count: Int) = List(count) { policy.onProofFailure() }

    @Test
    fun threeProofFailuresRestartAndThreeRestartsGiveUp() {
        assertEquals(listOf(NONE, NONE, RESTART_TUNNEL), proofFailures(3))
        // Failures 4 to 9: the streak starts again from zero after each restart, giving restarts
        // two and three at the third and sixth calls.
        assertEquals(listOf(NONE, NONE, RESTART_TUNNEL, NONE, NONE, RESTART_TUNNEL), proofFailures(6))
        assertEquals(3, policy.restartAttempts())
        assertEquals(listOf(NONE, NONE, GIVE_UP), proofFailures(3))
    }

    @Test
    fun successResetsAndTransportFailureRestartsAtOnce() {
        // Eight failures leave two restarts used and a streak of two, which the success below
        // clears.
        proofFailures(8)
        assertEquals(MARK_PROTECTED, policy.onProofSuccess())
        assertEquals(0, policy.consecutiveFailures())
        assertEquals(listOf(NONE, NONE, RESTART_TUNNEL), proofFailures(3))

        // reset also clears the restart count: three transport restarts follow it before GIVE_UP.
        policy.reset()
        policy.onProofFailure()
        assertEquals(RESTART_TUNNEL, policy.onTransportFailure())
        assertEquals(0, policy.consecutiveFailures())
        assertEquals(listOf(RESTART_TUNNEL, RESTART_TUNNEL, GIVE_UP), List(3) { policy.onTransportFailure() })
    }
}
