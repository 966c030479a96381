/*
 * Holds fixed composable content as top-level lambda values: text labels for messaging, fax and
 * attachment actions, a back arrow icon and a themed number line. Each lambda is built once when
 * the file's values are initialised and can be passed to any slot of matching type, so callers
 * need not create a new lambda on each recomposition. The values share no state and need no call
 * order.
 */
package com.rm.frond

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal val messagingCentre: @Composable () -> Unit = { Text("Messaging Centre") }

/**
 * The content description gives the icon-only back control a spoken label for accessibility
 * services.
 */
@Suppress("ktlint:standard:function-naming")
internal val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }

@Suppress("ktlint:standard:function-naming")
internal val messages: @Composable () -> Unit = { Text("Messages") }

@Suppress("ktlint:standard:function-naming")
internal val faxes: @Composable () -> Unit = { Text("Faxes") }

/**
 * Reads the colour from MaterialTheme, so the text follows whichever colour scheme is active where
 * it is drawn.
 */
@Suppress("ktlint:standard:function-naming")
internal val phoneNumber: @Composable () -> Unit = { Text("+15550100000", color = MaterialTheme.colorScheme.onSurfaceVariant) }

/**
 * The RowScope receiver matches slots such as Material 3 Button content, which lay their children
 * out in a Row.
 */
@Suppress("ktlint:standard:function-naming")
internal val openAttachment: @Composable RowScope.() -> Unit = { Text("Open attachment") }

@Suppress("ktlint:standard:function-naming")
internal val retry: @Composable RowScope.() -> Unit = { Text("Retry") }

/**
 * Shows the same text as discardButton but is a separate value.
 */
@Suppress("ktlint:standard:function-naming")
internal val discard: @Composable RowScope.() -> Unit = { Text("Discard") }

@Suppress("ktlint:standard:function-naming")
internal val message: @Composable () -> Unit = { Text("Message") }

@Suppress("ktlint:standard:function-naming")
internal val attach: @Composable RowScope.() -> Unit = { Text("Attach") }

@Suppress("ktlint:standard:function-naming")
internal val removeAttachment: @Composable RowScope.() -> Unit = { Text("Remove attachment") }

@Suppress("ktlint:standard:function-naming")
internal val send: @Composable RowScope.() -> Unit = { Text("Send") }

@Suppress("ktlint:standard:function-naming")
internal val attachment: @Composable () -> Unit = { Text("Attachment") }

@Suppress("ktlint:standard:function-naming")
internal val close: @Composable RowScope.() -> Unit = { Text("Close") }

@Suppress("ktlint:standard:function-naming")
internal val discardMessageQuestion: @Composable () -> Unit = { Text("Discard this message?") }

@Suppress("ktlint:standard:function-naming")
internal val cancel: @Composable RowScope.() -> Unit = { Text("Cancel") }

@Suppress("ktlint:standard:function-naming")
internal val discardButton: @Composable RowScope.() -> Unit = { Text("Discard") }

/**
 * The text ends in a single ellipsis character, not three dots.
 */
@Suppress("ktlint:standard:function-naming")
internal val saveTiff: @Composable RowScope.() -> Unit = { Text("Save TIFF…") }
