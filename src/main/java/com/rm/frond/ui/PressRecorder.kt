/*
 * Builds a pointer-input handler that runs recordPress once per gesture, so recording turns on at
 * each press and off once every pointer is released.
 */
package com.rm.frond.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Runs [recordPress] for every gesture. */
internal fun pressRecorder(actions: RunningBarActions): PointerInputEventHandler =
    PointerInputEventHandler {
        awaitEachGesture {
            recordPress(actions)
        }
    }
