/*
 * Shows the choice's text in the default colour when the choice is enabled and in the faded colour
 * when it is disabled.
 */
package com.rm.frond.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.rm.frond.CardChoices

internal class CardPickerTextContent(
    private val choice: CardChoices.Choice,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            choice.text,
            color = if (choice.enabled) Color.Unspecified else faded,
        )
    }
}
