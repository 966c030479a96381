package com.rm.frond

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * Work state that lives in the process rather than in [HomeActivity], so it outlasts the Activity.
 */
object HomeWork {
    /** The running copy, if there is one. */
    var job: Job? = null

    /** The model of the Activity currently showing, or null once it is destroyed. */
    var model: HomeModel? = null

    /** Scope for this work, on the main thread. Lives past the Activity. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Compose state, so whichever screen reads these recomposes when they change, including in a
     * recreated Activity.
     */
    var copying by mutableStateOf(false)
    var cancellable by mutableStateOf(false)
    var label by mutableStateOf("Copying")
    var progress by mutableStateOf<Float?>(null)

    /**
     * Built on the process-wide scope rather than an Activity scope.
     */
    val starts = LatestStart(scope)
}
