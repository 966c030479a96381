/*
 * Draws a radio button that is marked when the choice's id equals selected and is disabled with
 * the choice; its null onClick leaves the button itself unclickable.
 */
package com.rm.frond.ui

import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import com.rm.frond.CardChoices

internal class CardPickerRadioContent(
    private val choice: CardChoices.Choice,
    private val selected: String?,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        RadioButton(
            selected = choice.id == selected,
            onClick = null,
            enabled = choice.enabled,
        )
    }
}
