/*
 * Suspending function object that looks up the session's card name in the sessions data and pairs
 * it with the name Cards.freeCardName gives.
 */
package com.rm.frond.ui

import android.content.Context
import com.rm.frond.CardChoices
import com.rm.frond.Cards
import com.rm.frond.Session
import com.rm.frond.Sessions
import kotlinx.coroutines.CoroutineScope

private class CardNamesLoader(
  private val context: Context,
  private val session: Session,
) : suspend (CoroutineScope) -> Pair<String, String>? {
  override suspend fun invoke(scope: CoroutineScope): Pair<String, String>? {
    val data = Sessions.folder(context)
    // With no card name there is no pair, so null is returned.
    val oldName = CardChoices.cardNameOf(data, session.folder) ?: return null
    return oldName to Cards.freeCardName(Cards.libraryFor(data), oldName)
  }
}
