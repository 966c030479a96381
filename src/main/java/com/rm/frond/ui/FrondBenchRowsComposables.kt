/*
 * Provides text composables for a FrondBench row: a headline, plus two captions whose RowScope
 * receiver fits a Material3 button's content slot.
 */
package com.rm.frond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val frondBenchHeadline: @Composable () -> Unit = { Text("FrondBench") }

internal val installLabel: @Composable RowScope.() -> Unit = { Text("Install on This Device") }

internal val launchLabel: @Composable RowScope.() -> Unit = { Text("Save FrondBench.prc…") }
