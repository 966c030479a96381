package com.rm.frond

import android.content.ContentResolver
import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * The hardware model's small world: the context for resources and storage, a main thread to
 * post into, and a coroutine scope to tie work to.
 */
class ModelHost(
    context: Context,
    lifecycleScope: CoroutineScope,
    private val ui: (Runnable) -> Unit,
    private val onFinish: () -> Unit,
) {
    /**
     * Holds the application context, not the one passed in.
     */
    val applicationContext: Context = context.applicationContext
    val lifecycleScope: CoroutineScope = lifecycleScope

    /**
     * Read from the context on each access.
     */
    val contentResolver: ContentResolver get() = applicationContext.contentResolver

    val cacheDir: File get() = applicationContext.cacheDir

    /**
     * Hands [ui] a Runnable wrapping [block].
     */
    fun runOnUiThread(block: () -> Unit) = ui(Runnable { block() })

    fun finish() = onFinish()
}
