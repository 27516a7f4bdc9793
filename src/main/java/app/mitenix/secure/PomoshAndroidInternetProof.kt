/*
 * Checks in order whether traffic really leaves through a VPN. The default network must be a VPN
 * with internet capability, a public name must resolve, an HTTPS endpoint must answer 204, and an
 * IP echo service must report the expected egress address. prove stops at the first failing check
 * and returns a Result whose flags show how far it got and whose detail names where it stopped.
 * The helpers catch exceptions around each request and report failure as false or an empty string.
 */
package app.mitenix.secure

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.InetAddress
import java.net.URL
import javax.net.ssl.HttpsURLConnection

object PomoshAndroidInternetProof {
    private const val REQUEST_TIMEOUT_MS = 7000

    private val PROOF_DOMAINS = listOf(
        "cp.cloudflare.com",
        "connectivitycheck.gstatic.com"
    )

    private val GENERATE_204_URLS = listOf(
        "https://cp.cloudflare.com/generate_204",
        "https://connectivitycheck.gstatic.com/generate_204"
    )

    private val EGRESS_URLS = listOf(
        "https://1.1.1.1/cdn-cgi/trace",
        "https://checkip.amazonaws.com/"
    )

    private val IPV4_REGEX = Regex("\\d{1,3}(?:\\.\\d{1,3}){3}")

    data class Result(
        val vpnDefaultNetwork: Boolean,
        val dnsOk: Boolean,
        val httpsOk: Boolean,
        val egressIpOk: Boolean,
        val observedEgressIp: String,
        val detail: String
    ) {
        // True only when all four checks passed; an early failure leaves every later flag false.
        val isProven: Boolean
            get() = vpnDefaultNetwork && dnsOk && httpsOk && egressIpOk
    }

    fun prove(context: Context, expectedEgressIp: String): Result {
        if (!isVpnDefaultNetwork(context)) {
            return Result(
                vpnDefaultNetwork = false,
                dnsOk = false,
                httpsOk = false,
                egressIpOk = false,
                observedEgressIp = "",
                detail = "default_network_not_vpn"
            )
        }

        val dnsOk = resolvePublicDomain()
        if (!dnsOk) {
            return Result(
                vpnDefaultNetwork = true,
                dnsOk = false,
                httpsOk = false,
                egressIpOk = false,
                observedEgressIp = "",
                detail = "dns_failed"
            )
        }

        val httpsOk = requestGenerate204()
        if (!httpsOk) {
            return Result(
                vpnDefaultNetwork = true,
                dnsOk = true,
                httpsOk = false,
                egressIpOk = false,
                observedEgressIp = "",
                detail = "https_generate_204_failed"
            )
        }

        val observedEgressIp = requestEgressIp(expectedEgressIp)
        // A blank expected address can never prove egress, even though requestEgressIp may then
        // return "" and equal it.
        val egressIpOk = expectedEgressIp.isNotBlank() && observedEgressIp == expectedEgressIp

        return Result(
            vpnDefaultNetwork = true,
            dnsOk = true,
            httpsOk = true,
            egressIpOk = egressIpOk,
            observedEgressIp = observedEgressIp,
            detail = if (egressIpOk) "internet_proven" else "egress_ip_mismatch"
        )
    }

    /**
     * Only the active default network is inspected, so a VPN that is up but not the default gives
     * false.
     */
    private fun isVpnDefaultNetwork(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun resolvePublicDomain(): Boolean {
        // DNS counts as working as soon as any one domain resolves; an exception on one domain is
        // ignored and the next is tried.
        for (domain in PROOF_DOMAINS) {
            try {
                val addresses = InetAddress.getAllByName(domain)
                if (addresses.isNotEmpty()) return true
            } catch (_: Throwable) {
            }
        }
        return false
    }

    private fun requestGenerate204(): Boolean {
        for (url in GENERATE_204_URLS) {
            val connection = openHttps(url)
            try {
                // Only an exact 204 counts. Redirects are not followed, so a 3xx or a 200 response
                // makes this URL fail and the next one is tried.
                if (connection.responseCode == HttpsURLConnection.HTTP_NO_CONTENT) return true
            } catch (_: Throwable) {
            } finally {
                connection.disconnect()
            }
        }
        return false
    }

    /**
     * Returns an address only when it equals the expected one; otherwise it tries the next service
     * and finally returns "". observedEgressIp in the Result is therefore either the expected
     * address or empty, never a different address.
     */
    private fun requestEgressIp(expectedEgressIp: String): String {
        for (url in EGRESS_URLS) {
            val observed = requestEgressIpFrom(url)
            if (observed == expectedEgressIp) return observed
        }
        return ""
    }

    private fun requestEgressIpFrom(url: String): String {
        val connection = openHttps(url)
        return try {
            // This return sits inside try, so the finally block still disconnects the connection
            // on a non-200 response.
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) return ""
            val body = connection.inputStream.bufferedReader().use { it.readText() }.trim()
            when {
                body.matches(IPV4_REGEX) -> body
                else -> body.lineSequence()
                    .firstOrNull { it.startsWith("ip=") }
                    ?.substringAfter("ip=")
                    ?.trim()
                    .orEmpty()
            }
        } catch (_: Throwable) {
            ""
        } finally {
            connection.disconnect()
        }
    }

    private fun openHttps(url: String): HttpsURLConnection =
        (URL(url).openConnection() as HttpsURLConnection).apply {
            connectTimeout = REQUEST_TIMEOUT_MS
            readTimeout = REQUEST_TIMEOUT_MS
            instanceFollowRedirects = false
            useCaches = false
            requestMethod = "GET"
            setRequestProperty("User-Agent", "MitenixAndroidRuntimeProof/1.0")
        }
}
