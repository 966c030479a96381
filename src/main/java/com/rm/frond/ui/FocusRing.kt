/*
 * Supplies Compose indication nodes that draw a focus ring, creating one node per interaction
 * source, all using this factory's colour.
 */
package com.rm.frond.ui

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.DelegatableNode

/** Indication that draws a focus ring in the given colour. */
internal class FocusRing(private val colour: Color) : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        FocusRingNode(interactionSource, colour)

    /**
     * Factories with equal colours compare equal, so Compose can treat them as the same
     * indication, and hashCode matches this.
     */
    override fun equals(other: Any?): Boolean =
        other is FocusRing && other.colour == colour

    override fun hashCode(): Int = colour.hashCode()
}
