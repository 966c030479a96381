package com.rm.frond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable lambdas for the titles, texts and buttons of the link dialogs. */
internal val `lambda-1`: @Composable () -> Unit = @Composable {
  // Top-level vals, so each lambda is built once and shared by every composition that uses it.
  Text("Port")
}
internal val addressLabel: @Composable () -> Unit = @Composable {
  Text("Address and port")
}
/**
 * The RowScope receiver fits the content slot of Material3 buttons such as TextButton, so this and
 * every other RowScope lambda here is a button label.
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
internal val printerWarningTitle: @Composable () -> Unit = @Composable {
  Text("Discard the print?")
}
internal val printerWarningText: @Composable () -> Unit = @Composable {
  Text("The infrared printer has output you haven't saved or printed. Changing the choice discards it.")
}
internal val replaceLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Discard")
}
internal val keepLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("Cancel")
}
internal val confirmChangeText: @Composable () -> Unit = @Composable {
  Text("Close any files open on the Palm first.")
}
internal val `lambda-16`: @Composable RowScope.() -> Unit = @Composable {
  Text("OK")
}
internal val `lambda-17`: @Composable RowScope.() -> Unit = @Composable {
  Text("Cancel")
}
