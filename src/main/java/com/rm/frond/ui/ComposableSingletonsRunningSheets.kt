/*
 * Holds fixed composable lambdas, each created once with the object and emitting one Text with a
 * set label or, in one case, a lock icon. Entries with a RowScope receiver fit slots typed
 * RowScope.() -> Unit, such as Material3 button content, while the others fit plain composable
 * slots. No entry reads state or parameters.
 */
package com.rm.frond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object RunningSheetsComposables {
  internal val `lambda$-2054110734`: @Composable() RowScope.() -> Unit = { Text(text = "Install…") }

  internal val `lambda$-398211479`: @Composable() RowScope.() -> Unit = { Text(text = "Export all…") }

  internal val `lambda$567351338`: @Composable() RowScope.() -> Unit = { Text(text = "Other…") }

  /**
   * The colour is read from MaterialTheme at composition, so this label follows the active colour
   * scheme's error colour.
   */
  internal val `lambda$2071530200`: @Composable() RowScope.() -> Unit = {
      Text(text = "Delete", color = MaterialTheme.colorScheme.error)
    }

  internal val `lambda$-1574844326`: @Composable() RowScope.() -> Unit = { Text(text = "Cancel") }

  internal val `lambda$-119812768`: @Composable() () -> Unit = { Text(text = "Its data goes too.") }

  internal val `lambda$-1508615646`: @Composable() RowScope.() -> Unit = { Text(text = "Launch") }

  internal val `lambda$-1472852341`: @Composable() RowScope.() -> Unit = { Text(text = "Export…") }

  /**
   * Same text as the earlier Cancel entry, but a separate instance.
   */
  internal val `lambda$-2064370556`: @Composable() RowScope.() -> Unit = { Text(text = "Cancel") }

  internal val `lambda$-1083903073`: @Composable() () -> Unit = { Text(text = "Other database") }

  internal val `lambda$-1669403090`: @Composable() () -> Unit = { Text(text = "Database name") }

  internal val `lambda$1222055522`: @Composable() () -> Unit = { Text(text = "Ejected") }

  internal val `lambda$-1789643010`: @Composable() () -> Unit = { Text(text = "Write protected") }

  /**
   * With a null contentDescription, accessibility services announce nothing for this icon by
   * itself.
   */
  internal val `lambda$1415579138`: @Composable() () -> Unit = {
    Icon(imageVector = Icons.Default.Lock, contentDescription = null)
  }
}
