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

/**
 * Each slot is a top-level val, so the same lambda instance is passed on every recomposition
 * instead of a new one being allocated at each call site.
 */
val topBarTitle: @Composable () -> Unit = @Composable {
    Text(
        text = "Connections",
    )
}

val backIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
    )
}

val topBarMoreIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.MoreVert,
        contentDescription = "More",
    )
}

val addByAddressMenuItemText: @Composable () -> Unit = @Composable {
    Text(
        text = "Add by address",
    )
}

val pairFabText: @Composable () -> Unit = @Composable {
    Text(
        text = "Pair",
    )
}

/**
 * A null contentDescription marks the icon as decorative, so screen readers skip it and
 * pairFabText can carry the label.
 */
val pairFabIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = null,
    )
}

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so this can be passed
 * directly as a button's content.
 */
val renameButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Rename")
}

/**
 * The LazyItemScope receiver lets these be handed directly to LazyListScope.item { }.
 */
val connectionsHeader: @Composable LazyItemScope.() -> Unit = @Composable {
    Header(
        label = "Connections",
        modifier = Modifier.padding(
            start = 16.dp,
            top = 8.dp,
        ),
    )
}

val connectionsProgress: @Composable LazyItemScope.() -> Unit = @Composable {
    Progress()
}

val noConnectionsNote: @Composable LazyItemScope.() -> Unit = @Composable {
    EmptyNote(label = "No connections.")
}

/**
 * Top padding is 16dp, twice connectionsHeader's 8dp, to set this section apart.
 */
val nearbyHeader: @Composable LazyItemScope.() -> Unit = @Composable {
    Header(
        label = "Nearby",
        modifier = Modifier.padding(
            start = 16.dp,
            top = 16.dp,
        ),
    )
}

val noNearbyNote: @Composable LazyItemScope.() -> Unit = @Composable {
    EmptyNote(label = "No other Frond found")
}

val nearbyMarker: @Composable () -> Unit = @Composable {
    // The color is read from MaterialTheme during composition, so it follows the active theme.
    Marker(dotColor = MaterialTheme.colorScheme.outlineVariant)
}

val nearbyPairButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Pair")
}

/**
 * size sets both width and height to 80dp. In a vertical list only the height adds space after the
 * last item.
 */
val listBottomSpacer: @Composable LazyItemScope.() -> Unit = @Composable {
    Spacer(modifier = Modifier.size(80.dp))
}

val pairPromptTitle: @Composable () -> Unit = @Composable {
    Text(text = "Pair")
}

val addByAddressConfirmText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Add by address")
}

val addByAddressCancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel")
}

val bluetoothRadioTitle: @Composable () -> Unit = @Composable {
    Text(text = "Bluetooth radio")
}

val bluetoothRadioEmptyText: @Composable () -> Unit = @Composable {
    // Intentionally renders nothing.
}

val bluetoothRadioCancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel")
}

val forgetTitle: @Composable () -> Unit = @Composable {
    Text(text = "Forget")
}

val forgetConfirmText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Forget")
}

val forgetCancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel")
}

val pairDialogTitle: @Composable () -> Unit = @Composable {
    Text(text = "Pair")
}

val pairDialogEmptyText: @Composable () -> Unit = @Composable {
    // Intentionally renders nothing.
}

val pairDialogCancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel")
}

val rowMoreIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.MoreVert,
        contentDescription = "More",
    )
}

val renameMenuItemText: @Composable () -> Unit = @Composable {
    Text(text = "Rename…")
}

val addressMenuItemText: @Composable () -> Unit = @Composable {
    Text(text = "Address…")
}

val bluetoothRadioMenuItemText: @Composable () -> Unit = @Composable {
    Text(text = "Bluetooth radio")
}

val forgetMenuItemText: @Composable () -> Unit = @Composable {
    Text(text = "Forget")
}

val pairCodeConfirmText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Pair")
}

val pairCodeCancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel")
}

val pairCodeTitle: @Composable () -> Unit = @Composable {
    Text(text = "Pair")
}

/**
 * Hint text showing six digits split into two groups of three.
 */
val pairCodePlaceholder: @Composable () -> Unit = @Composable {
    Text(text = "000 000")
}

val cancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel")
}
