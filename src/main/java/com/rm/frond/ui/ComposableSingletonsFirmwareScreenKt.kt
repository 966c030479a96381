/*
 * Holds composable lambdas for the firmware import screen: title text, a back-arrow icon, a
 * "Device" label and texts for change, detect and choose controls. As object fields, each is
 * created once and reused on every recomposition.
 */
package com.rm.frond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsFirmwareScreenKt {
    val `lambda$-526150791`: @Composable () -> Unit = @Composable {
        Text("Import firmware")
    }
    val `lambda$-92558311`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }
    val `lambda$113007454`: @Composable () -> Unit = @Composable {
        Text("Device")
    }
    /**
     * The RowScope receiver lets this fit slots that take row content, such as Material 3 button
     * content.
     */
    val `lambda$-1323447898`: @Composable RowScope.() -> Unit = @Composable {
        Text("Change")
    }
    val `lambda$-1746014658`: @Composable () -> Unit = @Composable {
        Text("Detect from the firmware")
    }
    val `lambda$-1860011049`: @Composable RowScope.() -> Unit = @Composable {
        Text("Choose")
    }
    val `lambda$1889221371`: @Composable RowScope.() -> Unit = @Composable {
        Text("Choose")
    }
}
