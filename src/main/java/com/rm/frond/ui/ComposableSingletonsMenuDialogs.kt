/*
 * Holds fixed composable lambdas in one object, each showing one text label or nothing. Those with
 * a RowScope receiver match Material3 button content, which is laid out in a Row; the rest fit
 * plain composable slots.
 */
package com.rm.frond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsMenuDialogsKt {

    internal val lambda718847988: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }

    // Empty slot content: draws nothing.
    internal val lambda1249266455: @Composable () -> Unit = {
    }

    internal val lambda75182954: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    /**
     * Having no receiver, this fits a slot such as a dialog title rather than a button.
     */
    internal val lambda408589083: @Composable () -> Unit = {
        Text(text = "Network",)
    }

    internal val lambda389415961: @Composable RowScope.() -> Unit = {
        Text(text = "Reset",)
    }

    internal val lambda1012697563: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel",)
    }

    internal val lambda1981709833: @Composable RowScope.() -> Unit = {
        Text(text = "Save first",)
    }

    internal val lambda1927793632: @Composable RowScope.() -> Unit = {
        Text(text = "Erase",)
    }

    internal val lambda721658023: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel",)
    }

    /**
     * Also receiver-less, so it suits the same kind of title slot.
     */
    internal val lambda236367604: @Composable () -> Unit = {
        Text(text = "Hard reset",)
    }
}
