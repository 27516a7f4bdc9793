/*
 * Holds the settings handed to the core session. fromConfig takes the backend, host and port from
 * the runtime config and fixes the rest, and isValidPrimaryMasque checks every field.
 */
package app.mitenix.secure

data class PomoshMasqueCoreContract(
    val backend: String,
    val protocolFamily: String,
    val serverHost: String,
    val serverPort: Int,
    val connectIpPath: String,
    val mtu: Int,
    val datagramContextId: Int,
    val androidRole: String,
) {
    /**
     * A contract built by fromConfig always passes the fixed checks, including an mtu of 1280
     * against the minimum of 900, so its validity depends only on the backend, host and port.
     */
    fun isValidPrimaryMasque(): Boolean =
            backend == "masquecore" &&
                protocolFamily == "MASQUE/HTTP3/QUIC/CONNECT-IP" &&
                serverHost.isNotBlank() &&
                serverPort > 0 &&
                connectIpPath.startsWith("/") &&
                mtu >= 900 &&
                datagramContextId == 0 &&
                androidRole == "platform-adapter"

    companion object {
        fun fromConfig(config: PomoshAndroidRuntimeConfig): PomoshMasqueCoreContract =
            PomoshMasqueCoreContract(
                backend = config.backend,
                protocolFamily = "MASQUE/HTTP3/QUIC/CONNECT-IP",
                serverHost = config.serverHost,
                serverPort = config.serverPort,
                connectIpPath = "/.well-known/masque/ip",
                mtu = 1280,
                datagramContextId = 0,
                androidRole = "platform-adapter",
            )
    }
}
