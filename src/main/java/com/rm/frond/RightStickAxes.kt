package com.rm.frond

import android.view.MotionEvent
import kotlin.math.abs

/**
 * Filters right-stick axis values. An axis that is clearly off-centre the first
 * time it is seen on a device is ignored until it comes back near the centre.
 */
internal class RightStickAxes {
    private val ignored = mutableSetOf<Pair<Int, Int>>()
    private val seen = mutableSetOf<Pair<Int, Int>>()

    fun value(device: Int, axis: Int, raw: Float, centred: Boolean): Float {
        // An axis whose range does not go below zero always reads 0 and is never recorded as seen.
        if (!centred) return 0f
        val key = device to axis
        // The stricter 0.35 release threshold means an ignored axis must come well back towards
        // the centre, not just under 0.5.
        if (seen.add(key) && abs(raw) > 0.5f) ignored.add(key)
        if (key in ignored) {
            if (abs(raw) >= 0.35f) return 0f
            ignored.remove(key)
        }
        return raw
    }

    /**
     * After this, each axis is judged again the next time it is seen.
     */
    fun forgetAll() {
        ignored.clear()
        seen.clear()
    }

    companion object {
        /** Whether the axis reports a range that reaches below zero, i.e. rests at the centre. */
        fun centred(event: MotionEvent, axis: Int): Boolean {
            val range = event.device?.getMotionRange(axis, event.source)
            return range != null && range.min < 0f
        }
    }
}
