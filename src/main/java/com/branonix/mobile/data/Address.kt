package com.branonix.mobile.data

/** One reachable address together with its connection kind. */
data class Address(val url: String, val kind: String) {
    /**
     * Any kind other than "wifi" or "tailscale", unknown values included, shows as "Internet".
     */
    val label: String
        get() = when (kind) {
            "wifi" -> "Wi-Fi"
            "tailscale" -> "Tailscale"
            else -> "Internet"
        }
}
