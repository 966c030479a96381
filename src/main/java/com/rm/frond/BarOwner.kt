package com.rm.frond

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

// A lifecycle, saved-state and view-model owner for the bar. create() attaches the
// saved state and moves the lifecycle to resumed; destroy() ends it and clears the store.
class BarOwner : LifecycleOwner, SavedStateRegistryOwner, ViewModelStoreOwner {
    private val registry = LifecycleRegistry(this)
    private val saved = SavedStateRegistryController.create(this)

    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry: SavedStateRegistry get() = saved.savedStateRegistry
    override val viewModelStore = ViewModelStore()

    fun create() {
        // Attach must come before restore, and both before the lifecycle leaves INITIALIZED.
        // Restoring null starts with empty saved state.
        saved.performAttach()
        saved.performRestore(null)
        registry.currentState = Lifecycle.State.RESUMED
    }

    fun destroy() {
        // The lifecycle reaches DESTROYED before the view models are cleared.
        registry.currentState = Lifecycle.State.DESTROYED
        viewModelStore.clear()
    }
}
