/*
 * Runs blocking tasks one at a time on the IO dispatcher inside a shared coroutine scope and
 * exposes Compose state: a pending count behind busy, an error message, and a changed counter that
 * each completed changing task bumps.
 */
package com.rm.frond.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SyncWork(private val scope: CoroutineScope) {
    private val lock = Mutex()
    var changed by mutableStateOf(0)
        private set
    var error by mutableStateOf<String?>(null)
    private var pending by mutableStateOf(0)

    /**
     * True from the moment run is called, including while a task is still waiting for the lock.
     */
    val busy get() = pending != 0

    fun reload() {
        changed++
    }

    fun <T> run(
        change: Boolean = true,
        task: () -> T,
        then: (T) -> Unit = {},
    ) {
        pending++
        scope.launch {
            try {
                lock.withLock {
                    val value = withContext(Dispatchers.IO) { task() }
                    then(value)
                    if (change) reload()
                }
            } catch (exception: CancellationException) {
                // Rethrown so that cancellation is not reported as an error.
                throw exception
            } catch (exception: Exception) {
                error = exception.message ?: "Couldn't complete the sync manager operation."
            } finally {
                // Done in finally so that busy clears after success, failure or cancellation.
                pending--
            }
        }
    }
}
