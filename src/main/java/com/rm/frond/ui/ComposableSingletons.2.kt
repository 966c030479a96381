package com.rm.frond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared button labels and dialog texts used by the card rows.
 */
internal object ComposableSingletons {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons. These vals are created
     * once with the object, so every composition gets the same lambda instances.
     */
    val chooseCardText: @Composable (RowScope.() -> Unit) = { Text("Choose card") }
    val filesText: @Composable (RowScope.() -> Unit) = { Text("Files\u2026") }
    val closeText: @Composable (RowScope.() -> Unit) = { Text("Close") }
    val removeText: @Composable (RowScope.() -> Unit) = { Text("Remove") }
    val exportText: @Composable (RowScope.() -> Unit) = { Text("Export") }
    /**
     * Lambdas without a receiver fit slots such as an AlertDialog title or text.
     */
    val openFilesTitle: @Composable () -> Unit = { Text("Open the stick's files?") }
    val openText: @Composable (RowScope.() -> Unit) = { Text("Open") }
    val writeProtectedText: @Composable () -> Unit = { Text("Write protected") }
    val tryAgainText: @Composable (RowScope.() -> Unit) = { Text("Try again") }
    val cancelOpenText: @Composable (RowScope.() -> Unit) = { Text("Cancel") }
    val cancelEjectText: @Composable (RowScope.() -> Unit) = { Text("Cancel") }
    val ejectMessage: @Composable () -> Unit = {
        Text("Close files open on the Palm first.")
    }
    val ejectText: @Composable (RowScope.() -> Unit) = { Text("Eject") }
    val openFilesMessage: @Composable () -> Unit = {
        Text("Close files open on the Palm first. The stick is ejected while Files is open and goes back in when you close it.")
    }
}
