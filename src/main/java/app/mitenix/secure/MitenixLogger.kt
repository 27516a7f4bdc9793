package app.mitenix.secure

import android.util.Log

/**
 * Milestone markers of a tunnel start, such as VPN_ACTION_START or VPN_READY.
 */
object MitenixLogger {
    private const val TAG = "MitenixLogger"

    fun i(message: String) {
        Log.i(TAG, message)
    }
}
