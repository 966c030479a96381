/*
 * Calls readCradle on the state's model, and does nothing while model is null.
 */
package com.rm.frond.ui

internal fun readModelCradle(state: RunningBarState) {
    state.model?.readCradle()
}
