/*
 * Builds a card through Cards.makeCard, stopping once the cancel flag is set, posting progress
 * onto the UI thread and storing the made value in made.
 */
package com.rm.frond

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

suspend fun makeCardWithProgress(
    model: RunningModel,
    cardName: String,
    kind: String,
    size: Int,
    cancel: AtomicBoolean,
    made: Ref.ObjectRef<String>,
): String? = Cards.makeCard(
    model.sessions,
    cardName,
    kind,
    size,
    { cancel.get() },
    { sofar, total ->
        if (total > 0L) model.activity.runOnUiThread {
            // Progress changes only while busy is set, so sofar 50 of total 200 shows 0.25.
            if (model.busy != null) model.progress =
                sofar.toFloat() / total
        }
    },
    { made.element = it },
)
