/*
 * Reads the server host, port, backend name and phrase from private shared preferences, seeding
 * defaults first. load calls saveDefaultIfEmpty before reading, so the first run stores the full
 * default set once and later loads read it back. The getString fallbacks and elvis defaults cover
 * a key that is missing or stored as null.
 */
package app.mitenix.secure

import android.content.Context
import android.util.Log

data class PomoshAndroidRuntimeConfig(
  val serverHost: String,
  val serverPort: Int,
  val backend: String,
  val protectionPhrase: String,
) {
  companion object {
    private const val TAG = "MitenixRuntimeConfig"
    private const val PREFS = "mitenix_runtime_config"
    private const val DEFAULT_SERVER_HOST = "203.0.113.10"
    private const val DEFAULT_SERVER_PORT = 443
    private const val DEFAULT_BACKEND = "masquecore"
    private const val DEFAULT_PHRASE = "Добряш защищает соединение"

    fun load(context: Context): PomoshAndroidRuntimeConfig {
      saveDefaultIfEmpty(context)
      val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val config =
        PomoshAndroidRuntimeConfig(
          serverHost = prefs.getString("server_host", DEFAULT_SERVER_HOST) ?: DEFAULT_SERVER_HOST,
          serverPort = prefs.getInt("server_port", DEFAULT_SERVER_PORT),
          backend = prefs.getString("backend", DEFAULT_BACKEND) ?: DEFAULT_BACKEND,
          protectionPhrase = prefs.getString("protection_phrase", DEFAULT_PHRASE) ?: DEFAULT_PHRASE,
        )
      // The protection phrase is left out of this log line.
      Log.i(TAG, "stage=runtime_config_loaded host=${config.serverHost} port=${config.serverPort} " +
        "backend=${config.backend}")
      return config
    }

    fun saveDefaultIfEmpty(context: Context) {
      val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      // Presence of server_host alone marks the store as seeded, so the other three keys are never
      // checked one by one.
      if (!prefs.contains("server_host")) {
        // apply updates the in-memory preferences at once and writes to disk later, so the read in
        // load right after this already sees the defaults.
        prefs.edit()
          .putString("server_host", DEFAULT_SERVER_HOST)
          .putInt("server_port", DEFAULT_SERVER_PORT)
          .putString("backend", DEFAULT_BACKEND)
          .putString("protection_phrase", DEFAULT_PHRASE)
          .apply()
        return
      }
      // Stored ports 4443 and 4444 are reset to the default port.
      val port = prefs.getInt("server_port", DEFAULT_SERVER_PORT)
      if (port == 4443 || port == 4444) {
        prefs.edit().putInt("server_port", DEFAULT_SERVER_PORT).apply()
      }
    }
  }
}
