/*
 * Holds fixed composable lambdas that other code passes as slot content to Material3 components.
 * Each property is built once when the object is first used, so callers hand over the same lambda
 * instance every time instead of creating a new one on each recomposition. Lambdas typed
 * RowScope.() -> Unit match row-shaped slots such as button content, the plain ones match icon or
 * title slots, and spacerItem matches a lazy list item.
 */
package com.rm.frond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.rm.frond.R

/**
 * Stateless singleton for [CardFilesScreen]. Pure icon/text composables —
 * no state, no side effects. Slot args for Material3 components.
 */
internal object ComposableSingletonsCardFilesScreenKt {
    /**
     * Content descriptions here are hard-coded English strings, not string resources, and they are
     * what accessibility services read for these icons.
     */
    val clearSelectionIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Clear selection",
        )
    }

    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
    }

    val selectAllButton: @Composable RowScope.() -> Unit = {
        Text("Select all")
    }

    /**
     * painterResource needs a composition, so the drawable is resolved each time the lambda runs
     * rather than when the object is created.
     */
    val sortIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_sort),
            contentDescription = "Sort",
        )
    }

    val moreIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "More",
        )
    }

    /**
     * softWrap = false with maxLines = 1 keeps the label on one line, so a narrow slot clips the
     * text instead of wrapping it.
     */
    val deleteOutlinedText: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error, softWrap = false, maxLines = 1)
    }

    val cutText: @Composable RowScope.() -> Unit = {
        Text("Cut", softWrap = false, maxLines = 1)
    }

    val copyText: @Composable RowScope.() -> Unit = {
        Text("Copy", softWrap = false, maxLines = 1)
    }

    val renameText: @Composable RowScope.() -> Unit = {
        Text("Rename", softWrap = false, maxLines = 1)
    }

    val exportText: @Composable RowScope.() -> Unit = {
        Text("Export", softWrap = false, maxLines = 1)
    }

    val newFolderText: @Composable RowScope.() -> Unit = {
        Text("New folder", softWrap = false, maxLines = 1)
    }

    val addFilesText: @Composable RowScope.() -> Unit = {
        Text("Add files", softWrap = false, maxLines = 1)
    }

    val addFolderText: @Composable RowScope.() -> Unit = {
        Text("Add folder", softWrap = false, maxLines = 1)
    }

    /**
     * The colour is read from MaterialTheme when the lambda runs, so it follows whatever theme
     * wraps the caller.
     */
    val checkmarkText: @Composable () -> Unit = {
        Text("✓", color = MaterialTheme.colorScheme.primary)
    }

    /**
     * Emits a 16 dp square gap as its own lazy list item.
     */
    val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.size(16.dp))
    }

    val renameLabel: @Composable () -> Unit = {
        Text("Rename")
    }

    val renameButton: @Composable RowScope.() -> Unit = {
        Text("Rename")
    }

    /**
     * The four cancel lambdas render the same text but are separate instances, so editing one
     * leaves the other three unchanged.
     */
    val cancelButton1: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val foldersNote: @Composable () -> Unit = {
        Text("Folders go with everything in them.")
    }

    /**
     * Same error colour as deleteOutlinedText but without the single-line limit, so this label may
     * wrap.
     */
    val deleteTextButton: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    val cancelButton2: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val newFolderLabel: @Composable () -> Unit = {
        Text("New folder")
    }

    val makeText: @Composable RowScope.() -> Unit = {
        Text("Make")
    }

    val cancelButton3: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * These lambdas carry only the label; the action each button triggers is set by the caller
     * that places it in a button slot.
     */
    val replaceText: @Composable RowScope.() -> Unit = {
        Text("Replace")
    }

    val skipText: @Composable RowScope.() -> Unit = {
        Text("Skip")
    }

    val keepBothText: @Composable RowScope.() -> Unit = {
        Text("Keep both")
    }

    val cancelButton4: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
