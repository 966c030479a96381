/*
 * Holds composable lambdas for the emulator log screen: a title text, a back-arrow icon, a "Copy"
 * text and a share icon. As object fields, each is created once and the same instance is passed on
 * every recomposition.
 */
package com.rm.frond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object LogScreenSingletons {
    val `lambda$-821468270`: @Composable () -> Unit = @Composable {
        Text("Emulator log")
    }
    val `lambda$-256307470`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }
    val `lambda$1617830916`: @Composable RowScope.() -> Unit = @Composable {
        Text("Copy")
    }
    /**
     * Icons.Default is the Filled icon set, and the content description labels this textless icon
     * for accessibility services.
     */
    val `lambda$-320608347`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = "Share"
        )
    }
}
