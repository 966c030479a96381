/*
 * Holds composable lambdas for icons and text labels as fields of a singleton object, so each is
 * created once and the same instance can be passed as a slot argument wherever it is used. Icon
 * and plain-text slots take no receiver, while the button labels are RowScope extensions to match
 * row-content parameters.
 */
package com.rm.frond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.rm.frond.R

@Suppress("unused")
object RunningIcons {
    /**
     * The auto-mirrored arrow flips horizontally in right-to-left layouts.
     */
    internal val chevronLeft: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }

    /**
     * Drawable icons call painterResource inside the lambda, so the resource is resolved during
     * composition wherever the slot is composed.
     */
    internal val keyboard: @Composable () -> Unit = {
        Icon(painterResource(id = R.drawable.ic_keyboard), "Keyboard")
    }

    internal val applications: @Composable () -> Unit = {
        Icon(painterResource(id = R.drawable.ic_apps), "Applications")
    }

    internal val rotate: @Composable () -> Unit = {
        Icon(painterResource(id = R.drawable.ic_rotate_device), "Rotate")
    }

    internal val record: @Composable () -> Unit = {
        Icon(painterResource(id = R.drawable.ic_mic), "Record")
    }

    internal val power: @Composable () -> Unit = {
        Icon(painterResource(id = R.drawable.ic_power), "Power")
    }

    internal val ellipsisVertical: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, "More")
    }

    internal val activeSyncTitle: @Composable () -> Unit = {
        Text(text = "ActiveSync")
    }

    internal val activeSyncQuestion: @Composable () -> Unit = {
        Text(text = "Set up an ActiveSync partnership with this device?")
    }

    internal val setUp: @Composable RowScope.() -> Unit = {
        Text(text = "Set up")
    }

    internal val connectAsGuest: @Composable RowScope.() -> Unit = {
        Text(text = "Connect as guest")
    }

    /**
     * This and the next field show the same "OK" label but are separate instances.
     */
    internal val `lambda$-522530948`: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }

    internal val `lambda$1460390155`: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }
}
