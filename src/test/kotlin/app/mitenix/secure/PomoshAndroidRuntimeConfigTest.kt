/*
 * Checks PomoshAndroidRuntimeConfig against the mitenix_runtime_config shared preferences it
 * reads. A first load on empty preferences is expected to return and store the default host, port,
 * backend and phrase. Later loads return whatever was written, and saveDefaultIfEmpty puts 443 in
 * place of a stored port of 4443 or 4444.
 */
package app.mitenix.secure

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PomoshAndroidRuntimeConfigTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("mitenix_runtime_config", Context.MODE_PRIVATE)

    @Test
    fun firstLoadWritesDefaultsThenStoredValuesAreRead() {
        val defaults = PomoshAndroidRuntimeConfig.load(context)
        assertEquals(PomoshAndroidRuntimeConfig("203.0.113.10", 443, "masquecore", "Добряш защищает соединение"), defaults)
        assertEquals("203.0.113.10", prefs.getString("server_host", null))

        // commit writes before returning, so the next load sees the new values; backend is not
        // written here and keeps the stored default.
        prefs.edit().putString("server_host", "127.0.0.1").putInt("server_port", 7443)
            .putString("protection_phrase", "Щит").commit()
        assertEquals(PomoshAndroidRuntimeConfig("127.0.0.1", 7443, "masquecore", "Щит"), PomoshAndroidRuntimeConfig.load(context))
    }

    @Test
    fun storedPorts4443And4444AreSetBackTo443() {
        for (port in listOf(4443, 4444)) {
            // Writes a host along with each port, then expects saveDefaultIfEmpty to leave 443 in
            // place of it.
            prefs.edit().putString("server_host", "127.0.0.1").putInt("server_port", port).commit()
            PomoshAndroidRuntimeConfig.saveDefaultIfEmpty(context)
            assertEquals(443, prefs.getInt("server_port", 0))
        }
    }
}
