/*
 * Shows the option's text in the default colour when the option is enabled and in the faded colour
 * when it is disabled.
 */
package com.rm.frond.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.rm.frond.CardChoices

internal class LinkCardTextContent(
    private val option: CardChoices.LinkOption,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            option.text,
            color = if (option.enabled) Color.Unspecified else faded,
        )
    }
}
