package com.rm.frond

import android.os.Build
import android.view.Choreographer
import android.view.KeyEvent
import android.view.MotionEvent

// Input-to-frame diagnostics: input events and display frames are stamped in the native core,
// but only when the core reports that tracing is on.
object InputTrace {

    /**
     * nativeOn is asked only once. If the native method isn't linked, the error leaves tracing off
     * instead of crashing.
     */
    val on: Boolean by lazy {
        try { nativeOn() } catch (e: UnsatisfiedLinkError) { false }
    }

    /**
     * Before API 34 only millisecond event time exists, so it is scaled to nanoseconds: 1234 ms
     * becomes 1_234_000_000.
     */
    private fun eventNanos(e: MotionEvent) =
        if (Build.VERSION.SDK_INT >= 34) e.eventTimeNanos else e.eventTime * 1_000_000L

    private fun eventNanos(e: KeyEvent) = e.eventTime * 1_000_000L

    fun motion(kind: String, event: MotionEvent) {
        if (!on) return
        val action = event.actionMasked
        if (kind == "touch" && action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP &&
            action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_POINTER_DOWN &&
            action != MotionEvent.ACTION_POINTER_UP) return

        val delivery = eventNanos(event)
        // Coordinates are sent as thousandths of a pixel in an Int, so 12.3456 becomes 12345.
        val first = (event.getAxisValue(MotionEvent.AXIS_X) * 1000).toInt()
        val second = (event.getAxisValue(MotionEvent.AXIS_Y) * 1000).toInt()
        val history = event.historySize
        // The oldest batched sample, when there is one, is when the input really began.
        val creation = if (history > 0) {
            // Historical time is in milliseconds, and multiplying by 1000 gives microseconds like
            // delivery.
            event.getHistoricalEventTime(0) * 1_000L
        } else {
            delivery / 1_000L
        }
        nativeEvent(kind, delivery / 1_000L, action, first, second, history, creation)
    }

    fun key(event: KeyEvent) {
        // Key repeats are skipped, so a held key is stamped once.
        if (!on || event.repeatCount != 0) return
        val delivery = eventNanos(event)
        nativeEvent("key", delivery / 1_000L, event.action, event.keyCode, event.deviceId, 0, delivery / 1_000L)
    }

    @JvmStatic private external fun nativeOn(): Boolean

    @JvmStatic private external fun nativeEvent(
        kind: String, delivery_usec: Long, action: Int,
        first: Int, second: Int, history: Int, creation_usec: Long,
    )

    @JvmStatic internal external fun nativeFrame(swap_usec: Long)

    // Reports every display vsync to the native core, only while tracing is on.
    fun followFrames() {
        if (!on) return
        Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                nativeFrame(frameTimeNanos / 1_000L)
                // The callback reposts itself, so once started it reports every frame from then
                // on.
                Choreographer.getInstance().postFrameCallback(this)
            }
        })
    }
}
