/*
 * Decides how the tunnel reacts to proof and transport outcomes: do nothing, restart it, give up,
 * or mark it protected. Proof failures escalate only after failuresBeforeRestart in a row, while a
 * transport failure escalates at once. Each escalation spends one restart attempt, and a success
 * or reset clears both counters. Public methods lock the instance.
 */
package app.mitenix.secure

class PomoshAndroidRecoveryPolicy(
  private val failuresBeforeRestart: Int = 3,
  private val maxRestartAttempts: Int = 3,
) {
  private var consecutiveFailures: Int = 0
  private var restartAttempts: Int = 0

  init {
    require(failuresBeforeRestart > 0)
    require(maxRestartAttempts > 0)
  }

  @Synchronized
  fun onProofSuccess(): PomoshAndroidRecoveryAction {
    consecutiveFailures = 0
    restartAttempts = 0
    return PomoshAndroidRecoveryAction.MARK_PROTECTED
  }

  @Synchronized
  fun onProofFailure(): PomoshAndroidRecoveryAction {
    consecutiveFailures += 1
    if (consecutiveFailures < failuresBeforeRestart) {
      return PomoshAndroidRecoveryAction.NONE
    }
    consecutiveFailures = 0
    return nextRecoveryAction()
  }

  @Synchronized
  fun onTransportFailure(): PomoshAndroidRecoveryAction {
    consecutiveFailures = 0
    return nextRecoveryAction()
  }

  @Synchronized
  fun reset() {
    consecutiveFailures = 0
    restartAttempts = 0
  }

  @Synchronized
  fun restartAttempts(): Int = restartAttempts

  @Synchronized
  fun consecutiveFailures(): Int = consecutiveFailures

  private fun nextRecoveryAction(): PomoshAndroidRecoveryAction {
    restartAttempts += 1
    // With the default limit of 3, escalations one to three restart and every later one gives up
    // until a success or reset.
    return if (restartAttempts <= maxRestartAttempts) {
      PomoshAndroidRecoveryAction.RESTART_TUNNEL
    } else {
      PomoshAndroidRecoveryAction.GIVE_UP
    }
  }
}
