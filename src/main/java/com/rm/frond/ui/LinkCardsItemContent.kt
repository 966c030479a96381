/*
 * Renders one link-dialog row per index, reading the option from the list and its tick state from
 * a shared set of slot references. Enabled rows toggle that reference in the set when clicked;
 * disabled rows show faded text and no click handler.
 */
package com.rm.frond.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.rm.frond.CardChoices
import com.rm.frond.Cards

/** One row of the link dialog: clicking an enabled option toggles its slot in the ticked set. */
class LinkCardsItemContent(
    private val items: List<CardChoices.LinkOption>,
    private val ticked: MutableState<Set<Cards.SlotRef>>,
) {
    @Composable
    fun LazyItemScope.invoke(itemIndex: Int) {
        val opt = items[itemIndex]
        val isTicked = ticked.value.contains(opt.ref)
        // The checkbox only shows state; toggling comes from the row click.
        ListItem(
            headlineContent = { Text(opt.text, color = if (opt.enabled) Color.Unspecified else faded) },
            modifier = if (!opt.enabled) Modifier else Modifier.clickableRow {
                // Assigns a new set so the state sees the change; ticked {A} and clicking A gives
                // {}.
                ticked.value =
                    if (isTicked) ticked.value - opt.ref else ticked.value + opt.ref
            },
            leadingContent = {
                Checkbox(checked = isTicked, onCheckedChange = null, enabled = opt.enabled)
            },
        )
    }
}
