/*
 * Suspending function object that hands the sessions data and this session's folder to
 * CardChoices.deleteClause and returns its nullable string.
 */
package com.rm.frond.ui

import android.content.Context
import com.rm.frond.CardChoices
import com.rm.frond.Session
import com.rm.frond.Sessions
import kotlinx.coroutines.CoroutineScope

private class ClauseDeleter(
  private val context: Context,
  private val session: Session,
) : suspend (CoroutineScope) -> String? {
  override suspend fun invoke(scope: CoroutineScope): String? {
    val data = Sessions.folder(context)
    return CardChoices.deleteClause(data, session.folder)
  }
}
