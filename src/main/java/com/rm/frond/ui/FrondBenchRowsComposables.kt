package com.rm.frond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val frondBenchTitle: @Composable () -> Unit = { Text("FrondBench") }

/**
 * RowScope receiver lets these labels fill a Material 3 button's content slot.
 */
internal val installOnDeviceLabel: @Composable RowScope.() -> Unit = { Text("Install on This Device") }

internal val savePrcLabel: @Composable RowScope.() -> Unit = { Text("Save FrondBench.prc…") }
