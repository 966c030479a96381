/*
 * Suspending function object that asks its FocusRequester for focus when invoked with a coroutine
 * scope.
 */
package com.rm.frond.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private class FocusRequestAction(private val focus: FocusRequester) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    focus.requestFocus()
  }
}
