/*
 * Immutable holder pairing a string id with an ImageVector icon and title, sub and keywords
 * strings.
 */
package com.branonix.mobile.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal class SettingsCategory(
  val id: String,
  val icon: ImageVector,
  val title: String,
  val sub: String,
  val keywords: String,
)
