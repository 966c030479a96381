/*
 * Renders one link option as a list item with its text and a checkbox; ticked is the set of
 * directories shared by all rows, and an enabled row toggles its own option's dir in that set when
 * clicked.
 */
package com.rm.frond.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.rm.frond.CardChoices
import java.io.File

class LinkCardItemContent(
    private val items: List<CardChoices.LinkOption>,
    private val ticked: MutableState<Set<File>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        // The value is read during composition, so rows that read it recompose when ticked is
        // given a new set.
        val checked = ticked.value.contains(option.dir)
        ListItem(
            headlineContent = LinkCardTextContent(option),
            modifier =
                if (option.enabled) {
                    // checked is part of the key because the action captures it; a stale value
                    // would add a dir that is already ticked or remove one that is not.
                    val onToggle =
                        remember(ticked, checked, option) { LinkCardToggleAction(checked, option, ticked) }
                    Modifier.clickableRow(onClick = onToggle)
                } else {
                    Modifier
                },
            leadingContent = LinkCardCheckboxContent(checked, option),
        )
    }
}
