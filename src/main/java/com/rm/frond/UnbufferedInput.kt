package com.rm.frond

import android.os.Build
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View

/**
 * Requests unbuffered input dispatch so touch events arrive as soon as they
 * happen instead of batched per display frame. From API 30 the request is
 * made once per source class; below it, per touch gesture on its DOWN event.
 */
internal object UnbufferedInput {
    fun request(root: View) {
        // The source-class form of requestUnbufferedDispatch exists only from API 30; older
        // releases use the per-event form below.
        if (Build.VERSION.SDK_INT >= 30) {
            root.requestUnbufferedDispatch(sources(Build.VERSION.SDK_INT))
        }
    }

    /** Below API 30, requests unbuffered dispatch for the gesture starting with this DOWN. */
    fun touch(root: View, event: MotionEvent) {
        // Only DOWN starts a gesture, and the request then covers the rest of that gesture.
        if (Build.VERSION.SDK_INT < 30 && event.actionMasked == MotionEvent.ACTION_DOWN) {
            root.requestUnbufferedDispatch(event)
        }
    }

    /** The source classes to request unbuffered dispatch for; none below API 30. */
    fun sources(sdk: Int): Int =
        if (sdk >= 30) InputDevice.SOURCE_CLASS_POINTER or InputDevice.SOURCE_CLASS_JOYSTICK
        else 0
}
