/*
 * Draws a rounded outline over a composable's content while it is focused, next to a ripple built
 * on the same interaction source. On attach the node collects that source, sets a private flag on
 * focus and clears it on unfocus, then requests a redraw. Each draw pass draws the content first
 * and adds the stroke only while the flag is set.
 */
package com.rm.frond.ui

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.material3.ripple
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

internal class FocusRingNode(
    private val source: InteractionSource,
    private val colour: Color,
) : DelegatingNode(), DrawModifierNode {
    init {
        delegate(ripple().create(source))
    }
    private var focused = false

    /**
     * The collection runs in the node's coroutine scope, so it ends when the node detaches. Other
     * interactions skip the redraw.
     */
    override fun onAttach() {
        coroutineScope.launch {
            source.interactions.collect {
                when (it) {
                    is FocusInteraction.Focus -> focused = true
                    is FocusInteraction.Unfocus -> focused = false
                    else -> return@collect
                }
                // Redraw so the ring follows the focus change.
                invalidateDraw()
            }
        }
    }

    override fun ContentDrawScope.draw() {
        drawContent()
        if (!focused) return

        // For example, at density 1 the ring is 3 px, so a 100 px wide node gets a stroke
        // rectangle starting at 1.5 px and 97 px wide.
        val width = RING.toPx()
        // The stroke is centred on its path, so inset it by half its width to keep it within the bounds.
        drawRoundRect(
            colour, Offset(width / 2, width / 2),
            Size(size.width - width, size.height - width),
            CornerRadius(CORNER.toPx()), Stroke(width))
    }

    companion object {
        private val RING = 3.dp
        private val CORNER = 4.dp
    }
}
