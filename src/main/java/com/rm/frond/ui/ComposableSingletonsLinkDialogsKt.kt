/*
 * Stores constant composable lambdas, each drawing one Material3 Text with fixed wording. Values
 * typed @Composable () -> Unit fit plain title, text or label slots, while those with a RowScope
 * receiver can only be called inside a RowScope, as button content is. Each value is created once,
 * when the object initializes, and then shared, so every caller gets the same lambda instance.
 */
package com.rm.frond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared text lambdas for the titles, labels and buttons of the dialogs in LinkDialogs.kt.
internal object LinkDialogsSingletons {
    /**
     * Label texts like this have no receiver, so any plain composable slot can take them.
     */
    internal val `lambda$_1551320927`: @Composable () -> Unit = { Text("Port") }

    internal val `lambda$_31340699`: @Composable () -> Unit = { Text("Allow network peers") }

    /**
     * The RowScope receiver is required by the type, but the body never uses it.
     */
    internal val `lambda$186510015`: @Composable RowScope.() -> Unit = { Text("OK") }

    internal val `lambda$_1736740415`: @Composable RowScope.() -> Unit = { Text("Cancel") }

    internal val `lambda$_1991998167`: @Composable () -> Unit = { Text("Address and port") }

    internal val `lambda$2028992621`: @Composable RowScope.() -> Unit = { Text("Eject") }

    internal val `lambda$186516907`: @Composable RowScope.() -> Unit = { Text("Cancel") }

    /**
     * Another val further down holds the same wording as a separate instance, so changing this
     * text means editing every copy.
     */
    internal val `lambda$1843956294`: @Composable () -> Unit = { Text("Eject the card?") }

    internal val `lambda$_2094877522`: @Composable RowScope.() -> Unit = { Text("Eject") }

    internal val `lambda$68739052`: @Composable RowScope.() -> Unit = { Text("Cancel") }

    internal val `lambda$1026764679`: @Composable () -> Unit = { Text("Eject the card?") }

    internal val `lambda$_557993642`: @Composable RowScope.() -> Unit = { Text("Discard") }

    internal val `lambda$1199633496`: @Composable RowScope.() -> Unit = { Text("Cancel") }

    internal val `lambda$1043548253`: @Composable () -> Unit = { Text("Discard the print?") }

    /**
     * This is the only two-sentence body text here, and Text wraps it to whatever width the caller
     * gives.
     */
    internal val `lambda$_225121826`: @Composable () -> Unit = {
        Text("The infrared printer has output you haven't saved or printed. Changing the choice discards it.")
    }

    internal val `lambda$_933135105`: @Composable RowScope.() -> Unit = { Text("Discard") }

    internal val `lambda$224397185`: @Composable RowScope.() -> Unit = { Text("Cancel") }

    internal val `lambda$550334022`: @Composable () -> Unit = { Text("Discard the print?") }

    internal val `lambda$392122583`: @Composable RowScope.() -> Unit = { Text("OK") }

    internal val `lambda$755589081`: @Composable RowScope.() -> Unit = { Text("Cancel") }
}
