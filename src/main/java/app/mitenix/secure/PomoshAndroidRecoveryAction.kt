/*
 * Names the possible recovery outcomes, from doing nothing to giving up.
 */
package app.mitenix.secure

enum class PomoshAndroidRecoveryAction {
    NONE,
    MARK_PROTECTED,
    RESTART_TUNNEL,
    GIVE_UP,
}
