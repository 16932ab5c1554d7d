package com.branonix.mobile.data

// --- App state ---
data class ConnState(
    val status: Status,
    val address: Address? = null,
    val pcName: String = "",
    val dataSaverReady: Boolean = false,
    val error: String? = null,
)
