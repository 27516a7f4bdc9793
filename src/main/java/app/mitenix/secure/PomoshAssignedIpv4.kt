package app.mitenix.secure

data class PomoshAssignedIpv4(val address: String, val prefixLength: Int, val octets: IntArray) {
  companion object {
    fun parse(value: String?): PomoshAssignedIpv4? {
      val trimmed = value?.trim().orEmpty()
      if (trimmed.isEmpty()) return null
      val parts = trimmed.split("/", limit = 2)
      if (parts.size != 2) return null
      val prefix = parts[1].toIntOrNull() ?: return null
      if (prefix !in 0..32) return null
      val octets = parts[0].split(".")
      if (octets.size != 4) return null
      val rawOctets =
        IntArray(4) { index ->
          octets[index].toIntOrNull()?.takeIf { it in 0..255 } ?: return null
        }
      return PomoshAssignedIpv4(rawOctets.joinToString("."), prefix, rawOctets)
    }
  }
}
