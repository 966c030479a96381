package com.rm.frond

object MipsReadout {
    data class Layout(val x: Int, val y: Int, val width: Int, val height: Int, val windowWidth: Int, val windowHeight: Int)

    fun parseLayout(text: String): Layout? {
        /**
         * Any token that is not an integer, including one left by a double space, makes the whole
         * parse return null.
         */
        val fields = text.trim().split(' ').map { it.toIntOrNull() ?: return null }
        /**
         * Window sizes must be positive because margins() divides by them.
         */
        if (fields.size != 6 || fields[2] <= 0 || fields[3] <= 0 || fields[4] <= 0 || fields[5] <= 0) return null
        return Layout(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5])
    }

    // The number before " MIPS", rounded; null when there is none.
    fun parseMips(text: String): Long? = text.substringBefore(" MIPS", "").toDoubleOrNull()?.let { Math.round(it) }

    // Right and bottom margins that put the counter's far corner at the layout's spot on the scaled screen, never below zero.
    fun margins(
        layout: Layout,
        left: Int,
        top: Int,
        width: Int,
        height: Int,
        parentWidth: Int,
        parentHeight: Int,
        inset: Int,
    ): Pair<Int, Int> {
        // Long keeps the product from overflowing; e.g. x 10 + width 20 on a 160-wide window,
        // scaled to 320 from left 0, gives 60.
        val right = left + (layout.x + layout.width).toLong() * width / layout.windowWidth
        val bottom = top + (layout.y + layout.height).toLong() * height / layout.windowHeight
        return Pair(
            maxOf(0, parentWidth - right.toInt() + inset),
            maxOf(0, parentHeight - bottom.toInt() + inset),
        )
    }
}
