/*
 * Holds the intent action names, the status extra key and the status values that the VPN service
 * receives and broadcasts.
 */
package app.mitenix.secure

object PomoshVpnActions {
    const val ACTION_START = "app.mitenix.secure.START_VPN"
    const val ACTION_STOP = "app.mitenix.secure.STOP_VPN"
    const val ACTION_QUERY_STATUS = "app.mitenix.secure.QUERY_STATUS"
    const val ACTION_STATUS = "app.mitenix.secure.STATUS"
    const val EXTRA_STATUS = "status"

    const val STATUS_DISCONNECTED = "disconnected"
    const val STATUS_CONNECTING = "connecting"
    const val STATUS_PROTECTED = "protected"
    const val STATUS_ERROR = "error"
}
