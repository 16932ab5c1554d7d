package com.branonix.mobile.data

/** State of the app update check and download, with an error slot. */
data class UpdateState(
  val versionName: String? = null,
  val versionCode: Int = 0,
  val progress: Float? = null,       // download progress
  val message: String? = null,
  val checking: Boolean = false,
  /** Time of the last check. */
  val checkedAt: Long = 0,
)
