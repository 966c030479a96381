/*
 * Makes a card through Cards.makeCard, with cancellation read from the flag, progress sent to the
 * model on the UI thread, and the made name stored into made.
 */
package com.rm.frond

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

private fun makeCardError(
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
    { done, total ->
        if (total > 0) {
            // A total of zero is skipped so there is no division by zero; for example, 3 of 4
            // gives 0.75.
            model.activity.runOnUiThread {
                // Progress is set only while busy is non-null, checked when this runs on the UI
                // thread.
                if (model.busy != null) model.progress = done.toFloat() / total
            }
        }
    },
    { made.element = it },
)
