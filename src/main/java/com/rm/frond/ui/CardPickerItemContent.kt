/*
 * Renders one choice as a list item with its text and a radio button; only enabled choices get a
 * clickable row, whose action reports the choice's id to onSelect.
 */
package com.rm.frond.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.rm.frond.CardChoices

class CardPickerItemContent(
    private val items: List<CardChoices.Choice>,
    private val onSelect: (String?) -> Unit,
    private val selected: String?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val choice = items[index]
        ListItem(
            headlineContent = CardPickerTextContent(choice),
            modifier =
                if (choice.enabled) {
                    // Keyed on onSelect and choice, so the same action instance is reused across
                    // recompositions until either of them changes.
                    val onClick = remember(onSelect, choice) { CardPickerSelectAction(onSelect, choice) }
                    Modifier.clickableRow(onClick = onClick)
                } else {
                    Modifier
                },
            leadingContent = CardPickerRadioContent(choice, selected),
        )
    }
}
