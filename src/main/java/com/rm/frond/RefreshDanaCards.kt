/*
 * Moves the blocking cards.refresh call onto the IO dispatcher so it stays off the caller's
 * thread.
 */
package com.rm.frond

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshDanaCards(cards: DanaCards): Unit = withContext(Dispatchers.IO) {
    try {
        cards.refresh()
    } catch (e: Exception) {
        // a failed refresh is ignored
    }
}
