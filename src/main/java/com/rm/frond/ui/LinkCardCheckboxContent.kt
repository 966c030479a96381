/*
 * Draws a checkbox showing the given checked state, disabled along with the option; its null
 * onCheckedChange means the checkbox itself takes no input.
 */
package com.rm.frond.ui

import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import com.rm.frond.CardChoices

internal class LinkCardCheckboxContent(
    private val checked: Boolean,
    private val option: CardChoices.LinkOption,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            enabled = option.enabled,
        )
    }
}
