package com.rm.frond.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.rm.frond.HomeModel
import com.rm.frond.Session

// Row content for one session of the home list.
private fun sessionItem(
  items: List<Any?>,
  model: HomeModel,
  exportSession: ManagedActivityResultLauncher<String, Uri?>,
  busy: MutableState<Boolean>,
  renaming: MutableState<Session?>,
  duplicating: MutableState<Session?>,
  deleting: MutableState<Session?>,
  exporting: MutableState<Session?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
  val session = items[index] as Session
  val rowInteractive = !busy.value && !model.running
  SessionRow(
    session,
    rowInteractive,
    remember(model) { model::refreshRunning },
    remember(model) { model::edit },
    remember(model, session) { { model.start(session) } },
    remember { { it: Session -> renaming.value = it } },
    remember { { it: Session -> duplicating.value = it } },
    remember { { it: Session -> deleting.value = it } },
    remember(exportSession) { { it: Session -> exporting.value = it; exportSession.launch("${it.name}.zip") } },
  )
}
