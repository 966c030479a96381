/*
 * Holds composable lambdas that each draw one fixed piece of UI: a text, an icon, a section
 * header, a spacer or nothing at all. Screens pass them into slots such as dialog titles, dialog
 * text, button content and lazy list items. The receiver type of each lambda decides which slot it
 * fits: plain `() -> Unit` goes in title, text, label and icon slots, `RowScope` goes in button
 * content, and `LazyItemScope` goes in lazy list `item` blocks. Each val is built once, so every
 * recomposition gets the same lambda object rather than a new one.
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

/**
 * Many entries draw the same text, such as "Pair" or "Cancel", but each is its own val. Changing
 * the text of one changes only the call sites that use that val.
 */
internal object ConnectionsScreenSingletons {
    val `lambda$-230279500`: @Composable (() -> Unit) = { Text("Pair") }
    val `lambda$857225576`: @Composable (() -> Unit) = { Text("Pair") }
    val `lambda$-1607730839`: @Composable (() -> Unit) = { Text("Add by address") }
    /**
     * `RowScope` receivers here match button content slots, while the plain-function "Pair" and
     * "Forget" entries above fit title, text or label slots.
     */
    val `lambda$1912324819`: @Composable RowScope.() -> Unit = { Text("Rename") }
    val `lambda$969742180`: @Composable RowScope.() -> Unit = { Text("Forget") }
    val `lambda$1002946761`: @Composable (() -> Unit) = { Text("Forget") }
    val `lambda$-327680309`: @Composable RowScope.() -> Unit = { Text("Pair") }
    val `lambda$2117551229`: @Composable RowScope.() -> Unit = { Text("Pair") }
    val `lambda$1426416335`: @Composable RowScope.() -> Unit = { Text("Add by address") }
    val `lambda$-89838521`: @Composable (() -> Unit) = { Text("Address\u2026") }
    /**
     * The text is drawn exactly as written.
     */
    val `lambda$282772262`: @Composable (() -> Unit) = { Text("000 000") }
    val `lambda$1784908091`: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val `lambda$841644685`: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val `lambda$1442081826`: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val `lambda$-1193126874`: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val `lambda$1357424640`: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val `lambda$-51830623`: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val `lambda$812020377`: @Composable (() -> Unit) = { Text("Connections") }
    /**
     * The AutoMirrored arrow flips in right-to-left layouts, and "Back" is its accessibility
     * description.
     */
    val `lambda$703374841`: @Composable (() -> Unit) = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }
    val `lambda$-313884814`: @Composable (() -> Unit) = {
        Icon(Icons.Default.MoreVert, "More")
    }
    /**
     * Header takes its spacing from the caller's modifier: 8 dp top padding here, and 16 dp for
     * the "Nearby" header below.
     */
    val `lambda$-1837219748`: @Composable LazyItemScope.() -> Unit = {
        Header("Connections", Modifier.padding(start = 16.dp, top = 8.dp))
    }
    val `lambda$1709110456`: @Composable LazyItemScope.() -> Unit = { Progress() }
    val `lambda$1972802299`: @Composable LazyItemScope.() -> Unit = {
        Header("Nearby", Modifier.padding(start = 16.dp, top = 16.dp))
    }
    val `lambda$1980443311`: @Composable LazyItemScope.() -> Unit = { EmptyNote("No connections.") }
    val `lambda$339127457`: @Composable LazyItemScope.() -> Unit = { EmptyNote("No other Frond found") }
    /**
     * The color comes from `MaterialTheme` when the lambda is composed, so Marker follows whatever
     * theme is active at that moment.
     */
    val `lambda$337158989`: @Composable (() -> Unit) = {
        Marker(MaterialTheme.colorScheme.outlineVariant)
    }
    /**
     * `size` sets both width and height, so this item is an 80 × 80 dp blank area.
     */
    val `lambda$1487857050`: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.size(80.dp)) }
    /**
     * Draws nothing, so a required slot can be filled with no visible content.
     */
    val `lambda$787906407`: @Composable (() -> Unit) = { }
    /**
     * The null content description tells accessibility services to treat this icon as decorative.
     */
    val `lambda$569295029`: @Composable (() -> Unit) = {
        Icon(Icons.Default.Add, null)
    }
    val `lambda$2046496384`: @Composable (() -> Unit) = { }
    val `lambda$-1303791620`: @Composable (() -> Unit) = { Text("Bluetooth radio") }
    val `lambda$190120829`: @Composable (() -> Unit) = { Text("Forget") }
    val `lambda$2085091947`: @Composable (() -> Unit) = { Text("Pair") }
    /**
     * Same icon and description as the "More" entry above, but a separate instance.
     */
    val `lambda$177195623`: @Composable (() -> Unit) = {
        Icon(Icons.Default.MoreVert, "More")
    }
    val `lambda$-857940720`: @Composable (() -> Unit) = { Text("Rename\u2026") }
    val `lambda$456554120`: @Composable (() -> Unit) = { Text("Bluetooth radio") }
    val `lambda$-72583018`: @Composable (() -> Unit) = { Text("Pair") }
}


/**
 * Shared button labels and dialog texts used by the card rows.
 */
internal object CardRowLabels {
    /**
     * The `RowScope` receiver lets these labels go straight into Material3 button content. The
     * titles and messages without a receiver fit dialog title and text slots.
     */
    val chooseCardText: @Composable (RowScope.() -> Unit) = { Text("Choose card") }
    val filesText: @Composable (RowScope.() -> Unit) = { Text("Files\u2026") }
    val closeText: @Composable (RowScope.() -> Unit) = { Text("Close") }
    val removeText: @Composable (RowScope.() -> Unit) = { Text("Remove") }
    val exportText: @Composable (RowScope.() -> Unit) = { Text("Export") }
    val openFilesTitle: @Composable () -> Unit = { Text("Open the stick's files?") }
    val openText: @Composable (RowScope.() -> Unit) = { Text("Open") }
    val writeProtectedText: @Composable () -> Unit = { Text("Write protected") }
    val tryAgainText: @Composable (RowScope.() -> Unit) = { Text("Try again") }
    /**
     * `cancelOpenText` and `cancelEjectText` both draw "Cancel" but stay separate, so the open and
     * eject dialogs can be changed independently.
     */
    val cancelOpenText: @Composable (RowScope.() -> Unit) = { Text("Cancel") }
    val cancelEjectText: @Composable (RowScope.() -> Unit) = { Text("Cancel") }
    val ejectMessage: @Composable () -> Unit = {
        Text("Close files open on the Palm first.")
    }
    val ejectText: @Composable (RowScope.() -> Unit) = { Text("Eject") }
    /**
     * This message says the stick stays ejected while Files is open. That behavior lives outside
     * this object, and only the wording is here.
     */
    val openFilesMessage: @Composable () -> Unit = {
        Text("Close files open on the Palm first. The stick is ejected while Files is open and goes back in when you close it.")
    }
}


/** Shared composable lambdas for the titles, texts and buttons of the link dialogs. */
internal val `lambda-1`: @Composable () -> Unit = @Composable {
  // This is the port field label, and the entries below give the address label and the confirm and
  // cancel buttons.
  Text("Port")
}
internal val addressLabel: @Composable () -> Unit = @Composable {
  Text("Address and port")
}
/**
 * The `RowScope` receiver matches button content, so this lambda fits a confirm button directly.
 */
internal val confirmLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("OK")
}
internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Cancel")
}
internal val ejectTitle: @Composable () -> Unit = @Composable {
  Text("Eject the card?")
}
internal val ejectLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Eject")
}
/**
 * Draws "Cancel" as button content, next to `ejectLabel`.
 */
internal val `lambda-7`: @Composable RowScope.() -> Unit = @Composable {
  Text("Cancel")
}
/**
 * Same texts as ejectTitle, ejectLabel and lambda-7 but separate values, so editing one set leaves the other as
 * it is.
 */
internal val confirmChangeTitle: @Composable () -> Unit = @Composable {
  Text("Eject the card?")
}
internal val confirmChangeLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Eject")
}
internal val discardChangeLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Cancel")
}
/**
 * The title for the printer-output dialog. Its text, confirm and dismiss entries follow.
 */
internal val printerWarningTitle: @Composable () -> Unit = @Composable {
  Text("Discard the print?")
}
internal val printerWarningText: @Composable () -> Unit = @Composable {
  Text("The infrared printer has output you haven't saved or printed. Changing the choice discards it.")
}
/**
 * Despite its name, this draws "Discard", and `keepLabel` below draws "Cancel".
 */
internal val replaceLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Discard")
}
internal val keepLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Cancel")
}
/**
 * The wording differs slightly from `CardRowLabels.ejectMessage` because it adds "any".
 */
internal val confirmChangeText: @Composable () -> Unit = @Composable {
  Text("Close any files open on the Palm first.")
}
/**
 * The last "OK" and "Cancel" pair is separate from `confirmLabel` and `cancelLabel`, so changing
 * either pair leaves the other unchanged.
 */
internal val `lambda-16`: @Composable RowScope.() -> Unit = @Composable {
  Text("OK")
}
internal val `lambda-17`: @Composable RowScope.() -> Unit = @Composable {
  Text("Cancel")
}
