/*
 * Suspending function object that reads the sessions data for the context and returns
 * CardChoices.duplicateChoices for this session's folder, as CardChoice values.
 */
package com.rm.frond.ui

import android.content.Context
import com.rm.frond.CardChoice
import com.rm.frond.CardChoices
import com.rm.frond.Session
import com.rm.frond.Sessions
import kotlinx.coroutines.CoroutineScope

private class DuplicateChoicesLoader(
  private val context: Context,
  private val session: Session,
) : suspend (CoroutineScope) -> List<CardChoice> {
  override suspend fun invoke(scope: CoroutineScope): List<CardChoice> {
    val data = Sessions.folder(context)
    return CardChoices.duplicateChoices(data, session.folder)
  }
}
