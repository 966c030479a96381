/*
 * Toggles the option's dir in the shared ticked set by assigning a new set: it removes the dir if
 * it was checked when the action was built, and adds it otherwise.
 */
package com.rm.frond.ui

import androidx.compose.runtime.MutableState
import com.rm.frond.CardChoices
import java.io.File

internal class LinkCardToggleAction(
    private val checked: Boolean,
    private val option: CardChoices.LinkOption,
    private val ticked: MutableState<Set<File>>,
) : () -> Unit {
    override fun invoke() {
        ticked.value =
            if (checked) ticked.value - option.dir
            else ticked.value + option.dir
    }
}
