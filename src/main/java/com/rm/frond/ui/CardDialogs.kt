/*
 * Renders the card dialogs of the app as Compose AlertDialogs, each holding its own picks in
 * remembered state and reporting only through the callbacks its caller passes in. NewCardDialog
 * and FolderCardDialog both feed the private Dropdown with kinds and size options from CardChoices
 * and FolderCard, and hand a trimmed name, kind and size in megabytes to onMake. LinkCardsDialog
 * and CardPickerDialog draw scrollable lists of checkbox-style rows, RenameCardDialog edits one
 * name, and ChoiceDialog picks one item of a generic list. No state is shared between the dialogs.
 */
package com.rm.frond.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.rm.frond.CardChoices
import com.rm.frond.Cards
import com.rm.frond.CardsModel
import com.rm.frond.Device
import com.rm.frond.FolderCard
import java.io.File

/**
 * The onSurface colour at 38% opacity, read from the current theme, so it can only be read inside
 * composition.
 */
internal val faded: Color @Composable get() = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)

/** The container colour of the card a picker has selected. */
private fun ColorScheme.keep(): Color = secondaryContainer

/** A read-only dropdown over [values], each shown through [text]; [enabled] greys out a row. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun <T> Dropdown(
    label: String,
    values: List<T>,
    selected: T?,
    text: (T) -> String,
    enabled: (T) -> Boolean,
    onPick: (T) -> Unit,
) {
    // Whether the menu is open; the dialog itself only needs the chosen value, so this state stays
    // local to the dropdown.
    var open by remember { mutableStateOf(false) }
    // The box reports taps on the anchor through onExpandedChange, which toggles the menu.
    ExposedDropdownMenuBox(expanded = open, onExpandedChange = { open = it }) {
        // The field is read-only and ignores edits, so the shown text can only change through
        // onPick. It is blank when selected is null.
        OutlinedTextField(
            value = selected?.let(text).orEmpty(), onValueChange = {},
            readOnly = true, singleLine = true, label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(open) },
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
        )
        // Dismissing the menu from outside closes it without calling onPick.
        ExposedDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Rows keep the order of values; a row whose enabled returns false is drawn but cannot
            // be clicked, so onPick never sees it.
            values.forEach { v ->
                DropdownMenuItem(
                    text = { Text(text(v)) },
                    enabled = enabled(v),
                    onClick = { open = false; onPick(v) },
                )
            }
        }
    }
}

/** Make a card of the user's chosen kind and size. The free default name tracks the kind
 *  until the user types one of their own. */
@Composable
fun NewCardDialog(
    library: File,
    device: Device?,
    onDismiss: () -> Unit,
    onMake: (name: String, kind: String, sizeMb: Int) -> Unit,
) {
    // Recomputed only when device changes.
    val kinds = remember(device) { CardChoices.kindsFor(device) }
    // Falls back to "sd" when the device offers no kinds. Since this has no key, the kind picked
    // stays put even when kinds is recomputed.
    var kind by remember { mutableStateOf(kinds.firstOrNull() ?: "sd") }
    // The size list depends on both the kind and the device, so a change to either rebuilds it.
    val sizes = remember(kind, device) { CardChoices.sizeOptions(kind, device) }
    // Keyed on kind, so picking another Type throws away the old size and starts again from
    // CardChoices.defaultSize. The value can be null, which keeps Make disabled.
    var size by remember(kind) { mutableStateOf(CardChoices.defaultSize(sizes)) }
    // Starts blank and is filled in by the effect below on the first composition, before the user
    // can type.
    var name by remember { mutableStateOf("") }
    // Set by the first keystroke and never cleared, so after any edit, even one that clears the
    // field, a Type change no longer replaces the name.
    var nameTouched by remember { mutableStateOf(false) }
    // Runs on the first composition and again on each kind change. For example, switching kind
    // while the name is untouched writes a fresh free name built from the new kind's display name.
    LaunchedEffect(kind) {
        if (!nameTouched) name = Cards.freeCardName(library, Cards.kindName(kind))
    }
    // Make is enabled only with a non-blank name and a size; the size?.let guard repeats the size
    // check at click time.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = name.isNotBlank() && size != null,
                onClick = { size?.let { onMake(name.trim(), kind, it) } },
            ) { Text("Make") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Make a card") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Any edit marks the name as the user's own.
                OutlinedTextField(
                    value = name, onValueChange = { name = it; nameTouched = true },
                    label = { Text("Name") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Every kind can be picked.
                Dropdown(
                    label = "Type", values = kinds, selected = kind,
                    text = Cards::kindName, enabled = { true },
                    onPick = { kind = it },
                )
                // The shown option is the one whose size equals the current size. When none
                // matches, the field is blank.
                Dropdown(
                    label = "Size", values = sizes,
                    selected = sizes.firstOrNull { it.size == size },
                    text = { it.label }, enabled = { it.enabled },
                    onPick = { size = it.size },
                )
            }
        },
    )
}

/** The folder card's chooser: the size readout, the editable name (the folder's name as
 *  the default), and the Type and Size dropdowns. Sizes the folder does not fit are greyed
 *  out, and the first size it fits is preselected. */
@Composable
fun FolderCardDialog(
    library: File,
    draft: CardsModel.FolderDraft,
    onDismiss: () -> Unit,
    onMake: (name: String, kind: String, sizeMb: Int) -> Unit,
) {
    // Computed once; the folder dialog does not depend on a device.
    val kinds = remember { FolderCard.kinds() }
    // Same "sd" fallback as NewCardDialog when no kinds exist.
    var kind by remember { mutableStateOf(kinds.firstOrNull() ?: "sd") }
    // Rebuilt on each Type change. Every size for the kind is listed, and the folder plan decides
    // whether it fits.
    val sizes = remember(kind) {
        CardChoices.sizesFor(kind).map { mb ->
            val fits = FolderCard.fits(draft.plan, mb)
            // A size that is too small keeps its row but gets a " · Too small" suffix and is
            // disabled. For example, if the plan does not fit 64 MB, that row reads the 64 MB
            // label plus the suffix and cannot be picked.
            CardChoices.SizeOption(
                mb,
                label = Device.sizeLabel(mb) + if (fits) "" else " · Too small",
                enabled = fits,
            )
        }
    }
    // Defaults to the first size the folder fits; a Type change picks again.
    var size by remember(kind) { mutableStateOf(sizes.firstOrNull { it.enabled }?.size) }
    // Starts from a free name based on the folder's own name. It is not keyed, so a Type change
    // keeps whatever the user has typed.
    var name by remember { mutableStateOf(Cards.freeCardName(library, draft.root.name)) }
    // When no size fits, size is null and Make stays disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = name.isNotBlank() && size != null,
                onClick = { size?.let { onMake(name.trim(), kind, it) } },
            ) { Text("Make") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Make a card") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Size rounded up to whole megabytes, at least 1.
                Text(
                    "${draft.root.name}: ${Device.sizeLabel(maxOf(1L, (draft.plan.bytes + 1048575L) shr 20).toInt())} in ${draft.plan.files} files",
                )
                // Unlike NewCardDialog, no touched flag is needed because the default name does
                // not depend on the kind.
                OutlinedTextField(
                    value = name, onValueChange = { name = it },
                    label = { Text("Name") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Picking a Type rebuilds sizes and, through the kind-keyed size state, preselects
                // again.
                Dropdown(
                    label = "Type", values = kinds, selected = kind,
                    text = Cards::kindName, enabled = { true },
                    onPick = { kind = it },
                )
                // Disabled rows cannot be picked, so size only ever holds a size the folder fits
                // or null.
                Dropdown(
                    label = "Size", values = sizes,
                    selected = sizes.firstOrNull { it.size == size },
                    text = { it.label }, enabled = { it.enabled },
                    onPick = { size = it.size },
                )
            }
        },
    )
}

/** Link a card to machines. Enabled rows toggle; a disabled row keeps its current state. */
@Composable
fun LinkCardsDialog(
    cardName: String,
    options: List<CardChoices.LinkOption>,
    onDismiss: () -> Unit,
    onLink: (List<File>) -> Unit,
) {
    // Keyed on options, so a new options list resets the selection to the rows that arrive
    // checked.
    val selected = remember(options) {
        mutableStateOf(options.filter { it.checked }.map { it.dir }.toSet())
    }
    // Link sends the full intended set, not a diff. Enabled rows follow the current selection,
    // while disabled rows fall back to their incoming checked flag, even if selected disagrees.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val chosen = options.filter { if (it.enabled) it.dir in selected.value else it.checked }
                    onLink(chosen.map { it.dir })
                },
            ) { Text("Link") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Link $cardName to machines") },
        text = {
            if (options.isEmpty()) {
                // With no options, Link still sends an empty list.
                Text("No machine takes this card.")
            } else {
                /* Height-capped so a long list scrolls. */
                LazyColumn(
                    modifier = Modifier
                        .heightIn(max = 360.dp),
                ) {
                    // Row keys are directory paths, so they must be unique within options, as
                    // LazyColumn does not accept duplicate keys.
                    items(options, key = { it.dir.path }) { row ->
                        val id = row.dir
                        // The whole row takes the click; the checkbox is display-only with
                        // onCheckedChange null, so it never toggles on its own.
                        ListItem(
                            modifier = Modifier.clickableRow {
                                // Read at click time from the shared state, not captured at
                                // composition.
                                val chosen = id in selected.value
                                // Disabled rows ignore clicks, so their membership in selected
                                // never changes after the reset.
                                if (row.enabled)
                                    // Replaces the set with a new one, which is what triggers
                                    // recomposition of the checkboxes.
                                    selected.value = if (chosen) selected.value - id else selected.value + id
                            },
                            leadingContent = {
                                val boxShape = MaterialTheme.shapes.extraSmall
                                Checkbox(
                                    checked = id in selected.value, enabled = row.enabled,
                                    modifier = Modifier
                                        .size(20.dp)
                                        .background(
                                            if (id in selected.value) MaterialTheme.colorScheme.primary
                                            else MaterialTheme.colorScheme.surfaceContainerHighest,
                                            boxShape,
                                        )
                                        .border(2.dp, MaterialTheme.colorScheme.primary, boxShape),
                                    onCheckedChange = null,
                                )
                            },
                            headlineContent = { Text(row.text) },
                        )
                    }
                }
            }
        },
    )
}

/** A card picker: a list of cards, then New card and Link cards buttons. */
@Composable
fun CardPickerDialog(
    title: String,
    choices: List<CardChoices.Choice>,
    selected: String?,
    onSelect: (String) -> Unit,
    onNewCard: () -> Unit,
    /** Link the selected card to other folders. Enabled only with a card picked. */
    onLink: () -> Unit,
    onDismiss: () -> Unit,
    onOk: () -> Unit,
) {
    // Selection is reported row by row through onSelect as it happens, so OK and Cancel pass no
    // value back.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onOk) { Text("OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            Column {
                /* Height-capped so a long list scrolls. */
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    // A null id maps to the key "", so at most one choice may have a null id.
                    items(choices, key = { it.id ?: "" }) { choice ->
                        val id = choice.id
                        // A row is shown ticked when it is enabled and either has no id or matches
                        // selected. For example, with selected "a", an enabled row "a" is ticked,
                        // an enabled row "b" is not, and an enabled row with a null id is always
                        // ticked.
                        val active = choice.enabled && (id == null || selected == id)
                        /* A picked card gets the highlighted container. */
                        ListItem(
                            modifier = Modifier.clickableRow { if (choice.enabled && id != null) onSelect(id) },
                            colors = ListItemDefaults.colors(
                                containerColor = if (active) MaterialTheme.colorScheme.keep()
                                    else MaterialTheme.colorScheme.surfaceContainerLowest,
                            ),
                            tonalElevation = 0.dp,
                            shadowElevation = 0.dp,
                            leadingContent = {
                                val boxShape = MaterialTheme.shapes.extraSmall
                                Checkbox(
                                    checked = active, enabled = choice.enabled,
                                    modifier = Modifier
                                        .size(20.dp)
                                        .background(
                                            if (active) MaterialTheme.colorScheme.primary
                                            else MaterialTheme.colorScheme.surfaceContainerHighest,
                                            boxShape,
                                        )
                                        // Outline shown whether ticked or not.
                                        .border(2.dp, MaterialTheme.colorScheme.primary, boxShape),
                                    onCheckedChange = null,
                                )
                            },
                            headlineContent = { Text(choice.text) },
                        )
                    }
                }
                // The action buttons sit under the list, outside the scroll area, so they stay
                // visible however long the list is.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.padding(top = 8.dp),
                ) {
                    // Opens the new-card flow through the caller; this dialog does not close
                    // itself.
                    OutlinedButton(onClick = onNewCard, shape = MaterialTheme.shapes.small, content = { Text("New card") })
                    // Enabled only while selected is non-null, so onLink always has a card to act
                    // on.
                    OutlinedButton(onClick = onLink, enabled = selected != null, shape = MaterialTheme.shapes.small, content = { Text("Link cards") })
                }
            }
        },
    )
}

/** Rename a card. The field opens with the whole name selected; a blank name cannot be
 *  confirmed. */
@Composable
fun RenameCardDialog(
    name: String,
    onDismiss: () -> Unit,
    onRename: (String) -> Unit,
) {
    // Keyed on name, so a new name resets both the text and the full selection.
    var text by remember(name) { mutableStateOf(TextFieldValue(name, selection = TextRange(0, name.length))) }
    // The text is trimmed before onRename gets it, and Rename stays disabled while it is blank.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onRename(text.text.trim()) }, enabled = text.text.isNotBlank(), content = { Text("Rename") }) },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Rename card") },
        text = {
            /* Remembered so recomposition keeps the same requester. */
            val renameFocus = remember { FocusRequester() }
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().focusRequester(renameFocus),
            )
            LaunchedEffect(Unit) { renameFocus.requestFocus() }
        },
    )
}


/** A single-choice dialog: a radio list of [options], confirmed with [action] through
 *  [onChoose]; [note], when given, shows text for the current pick. */
@Composable
fun <T> ChoiceDialog(
    title: String,
    options: List<T>,
    label: (T) -> String,
    action: String,
    onDismiss: () -> Unit,
    note: ((T) -> String)? = null,
    onChoose: (T) -> Unit,
) {
    /* The first option is preselected; keyed to the list so a new list resets the pick. */
    var picked by remember(options) { mutableStateOf(options.first()) }
    // Confirming passes the current pick even if the user never touched the list, which is the
    // first option.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onChoose(picked) }) { Text(action) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            Column {
                // Each row is chosen by clicking anywhere on it; the radio button has no handler
                // of its own, and selection is compared with ==.
                options.forEach { option ->
                    ListItem(
                        headlineContent = { Text(label(option)) },
                        modifier = Modifier.clickableRow { picked = option },
                        leadingContent = { RadioButton(selected = option == picked, onClick = null) },
                    )
                }
                // Only drawn when note is given, and it is recomputed for each new pick.
                note?.let {
                    // Shown under the list in the muted onSurfaceVariant colour.
                    Text(
                        it(picked),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        },
    )
}

/** Title, field and button labels shared by the card dialogs. */
private val makeText: @Composable RowScope.() -> Unit = {
    Text("Make")
}

/**
 * With no receiver, this lambda fits slots such as a title or a field label.
 */
private val newCardText: @Composable () -> Unit =
    {
        Text("New card")
    }

private val nameText: @Composable () -> Unit =
    {
        Text("Name")
    }

/**
 * The RowScope receiver matches the content slot of Material buttons.
 */
private val makeTextButton: @Composable RowScope.() -> Unit =
    {
        Text("Make")
    }

private val cancelTextButton: @Composable RowScope.() -> Unit =
    {
        Text("Cancel")
    }

private val okText: @Composable RowScope.() -> Unit = { Text("OK") }

private val cancelButtonText: @Composable RowScope.() -> Unit =
    {
        Text("Cancel")
    }

private val newCardOutlinedText: @Composable RowScope.() -> Unit =
    {
        Text("New card")
    }

private val linkToMachinesText: @Composable RowScope.() -> Unit =
    {
        Text("Link to machines…")
    }

private val cancelDialogText: @Composable RowScope.() -> Unit =
    {
        Text("Cancel")
    }

private val nameFieldText: @Composable () -> Unit =
    {
        Text("Name")
    }

private val renameTitleText: @Composable () -> Unit =
    {
        Text("Rename")
    }

private val cancelRenameText: @Composable RowScope.() -> Unit =
    {
        Text("Cancel")
    }

private val cancelTextButtonAlt: @Composable RowScope.() -> Unit =
    {
        Text("Cancel")
    }

/**
 * A plain composable slot, like the title and label lambdas above.
 */
private val importFolderAsCardText: @Composable () -> Unit =
    {
        Text("Import folder as card")
    }
