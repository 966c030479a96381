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
object `ComposableSingletons$RunningBarViewKt` {
    /**
     * Each value captures no state, so this object holds one shared instance for every
     * composition. A new entry here cannot capture local variables.
     */
    internal val `lambda$542909734`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }

    /**
     * The second argument is the content description that accessibility services announce. It is
     * not drawn on screen.
     */
    internal val `lambda$-1905486357`: @Composable () -> Unit = {
        Icon(painterResource(id = R.drawable.ic_keyboard), "Keyboard")
    }

    internal val `lambda$-1492114438`: @Composable () -> Unit = {
        Icon(painterResource(id = R.drawable.ic_apps), "Applications")
    }

    internal val `lambda$-213631918`: @Composable () -> Unit = {
        Icon(painterResource(id = R.drawable.ic_rotate_device), "Rotate")
    }

    internal val `lambda$-960923829`: @Composable () -> Unit = {
        Icon(painterResource(id = R.drawable.ic_mic), "Record")
    }

    internal val `lambda$2115348624`: @Composable () -> Unit = {
        Icon(painterResource(id = R.drawable.ic_power), "Power")
    }

    internal val `lambda$693293920`: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, "More")
    }

    internal val `lambda$911136806`: @Composable () -> Unit = {
        Text(text = "ActiveSync")
    }

    internal val `lambda$618750981`: @Composable () -> Unit = {
        Text(text = "Set up an ActiveSync partnership with this device?")
    }

    /**
     * The RowScope receiver matches Material3 button content slots, which lay out their children
     * in a row.
     */
    internal val `lambda$1480327565`: @Composable RowScope.() -> Unit = {
        Text(text = "Set up")
    }

    internal val `lambda$895555915`: @Composable RowScope.() -> Unit = {
        Text(text = "Connect as guest")
    }

    internal val `lambda$-522530948`: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }

    /**
     * This has the same text as the previous entry but is a separate instance.
     */
    internal val `lambda$1460390155`: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }
}
