package com.branonix.mobile.data

/** Where the connection to the PC stands. */
enum class Status { Unpaired, Connecting, Connected, Offline, Removed }
