/*
 * Holds fixed composable lambdas for a connections screen: titles, button labels, icons and list
 * items, each created once as a top-level value so callers can pass the same instance into a slot.
 * The receiver type decides where each one fits. RowScope lambdas match Material3 button content,
 * LazyItemScope lambdas can only run inside a lazy list item, and plain lambdas suit title, label
 * and icon slots. The values share no state, and only nearbyMarker reads the theme.
 */
package com.rm.frond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

val ConnectionsTitle: @Composable () -> Unit = @Composable {
    Text(
        text = "Connections",
    )
}

/**
 * The AutoMirrored arrow flips in right-to-left layouts, and "Back" is the text accessibility
 * services announce.
 */
val CloseIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
    )
}

/**
 * Draws the same icon and description as rowMoreIcon, but it is a separate value, so editing one
 * leaves the other unchanged.
 */
val MoreIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.MoreVert,
        contentDescription = "More",
    )
}

val AddByAddressLabel: @Composable () -> Unit = @Composable {
    Text(
        text = "Add by address",
    )
}

/**
 * Paired with FabIcon, whose null description leaves this text as the only spoken label.
 */
val FabText: @Composable () -> Unit = @Composable {
    Text(
        text = "Pair",
    )
}

/**
 * A null contentDescription marks the icon as decorative, so screen readers skip it and
 * FabText can carry the label.
 */
val FabIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = null,
    )
}

/**
 * The RowScope receiver lets this be passed directly as the content lambda of a Material3 button,
 * which runs its content inside a Row.
 */
val RenameLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Rename")
}

/**
 * Only start and top padding are set, so end and bottom stay at 0dp.
 */
val ConnectionsHeader: @Composable LazyItemScope.() -> Unit = @Composable {
    Header(
        text = "Connections",
        modifier = Modifier.padding(
            start = 16.dp,
            top = 8.dp,
        ),
    )
}

/**
 * The LazyItemScope receiver means it can only be invoked from a lazy list item block.
 */
val LoadingItem: @Composable LazyItemScope.() -> Unit = @Composable {
    Progress()
}

val EmptyConnectionsItem: @Composable LazyItemScope.() -> Unit = @Composable {
    EmptyNote(text = "No connections.")
}

/**
 * Top padding is 16dp, twice ConnectionsHeader's 8dp, to set this section apart.
 */
val NearbyHeader: @Composable LazyItemScope.() -> Unit = @Composable {
    Header(
        text = "Nearby",
        modifier = Modifier.padding(
            start = 16.dp,
            top = 16.dp,
        ),
    )
}

val NearbyEmptyItem: @Composable LazyItemScope.() -> Unit = @Composable {
    EmptyNote(text = "No other Frond found")
}

/**
 * Reads MaterialTheme.colorScheme during composition, so the marker colour follows whichever theme
 * is active around the caller.
 */
val nearbyMarker: @Composable () -> Unit = @Composable {
    Marker(colour = MaterialTheme.colorScheme.outlineVariant)
}

val nearbyPairButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Pair")
}

/**
 * size sets both width and height, so this empty Spacer adds an 80dp by 80dp blank block at the
 * end of the list.
 */
val FooterItem: @Composable LazyItemScope.() -> Unit = @Composable {
    Spacer(modifier = Modifier.size(80.dp))
}

val NearbyDialogTitle: @Composable () -> Unit = @Composable {
    Text(text = "Pair")
}

val AddByAddressButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Add by address")
}

val addByAddressCancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel")
}

val RadioDialogTitle: @Composable () -> Unit = @Composable {
    Text(text = "Bluetooth radio")
}

val RadioDoneButton: @Composable () -> Unit = @Composable {
    // Intentionally renders nothing.
}

val bluetoothRadioCancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel")
}

val ForgetDialogTitle: @Composable () -> Unit = @Composable {
    Text(text = "Forget")
}

val ForgetConfirmLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Forget")
}

val forgetCancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel")
}

val PairRequestTitle: @Composable () -> Unit = @Composable {
    Text(text = "Pair")
}

val RequestConfirmButton: @Composable () -> Unit = @Composable {
    // Intentionally renders nothing.
}

/**
 * Renders the same "Cancel" text as the other five cancel lambdas here. Each is a separate value,
 * so changing the wording means editing all six.
 */
val DismissLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel")
}

val rowMoreIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.MoreVert,
        contentDescription = "More",
    )
}

/**
 * The trailing "…" is a single ellipsis character, not three full stops, as in AddressLabel below.
 */
val renameMenuItemText: @Composable () -> Unit = @Composable {
    Text(text = "Rename…")
}

val AddressLabel: @Composable () -> Unit = @Composable {
    Text(text = "Address…")
}

val RadioLabel: @Composable () -> Unit = @Composable {
    Text(text = "Bluetooth radio")
}

val ForgetLabel: @Composable () -> Unit = @Composable {
    Text(text = "Forget")
}

val PairLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Pair")
}

val pairCodeCancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel")
}

val PairCodeTitle: @Composable () -> Unit = @Composable {
    Text(text = "Pair")
}

/**
 * The string "000 000" is shown exactly as written. It is not built from any input.
 */
val CodeFieldLabel: @Composable () -> Unit = @Composable {
    Text(text = "000 000")
}

val CancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel")
}
