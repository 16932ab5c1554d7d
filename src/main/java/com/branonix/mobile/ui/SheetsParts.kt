/*
 * Each label and message is a val built once when the object is initialised. The RowScope ones are
 * TextButton contents; deleteMessage fills a dialog's text slot.
 */
package com.branonix.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button and body contents of the sheets in Sheets.kt.
internal object SheetsParts {

  internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Cancel",
        color = C.sub,
    )
  }

  internal val deleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Delete",
        color = C.green,
    )
  }

  internal val deleteCancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Cancel",
        color = C.sub,
    )
  }

  /**
   * Body text of the delete confirmation dialog.
   */
  internal val deleteMessage: @Composable () -> Unit = {
    Text(
        text = "It's removed from your PC and the desktop app too.",
        style = T.sub,
    )
  }
}
