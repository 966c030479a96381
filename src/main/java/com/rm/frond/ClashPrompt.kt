/*
 * Lets a background thread ask the user a question: ask posts the question into Compose state
 * through the given UI callback, then blocks on a future. Calling answer clears that state and
 * completes the future with the decision.
 */
package com.rm.frond

import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.CompletableFuture

// Blocks the calling background thread while the user decides.
class ClashPrompt {
    class Ask(
            val name: String,
            val several: Boolean
    )

    private val askingState = mutableStateOf<Ask?>(null)

    val asking: Ask?
        get() = askingState.value

    private var future: CompletableFuture<CardFiles.Decision>? = null

    fun ask(
            name: String,
            several: Boolean,
            onUi: ((() -> Unit) -> Unit)
    ): CardFiles.Decision {
        val pending = CompletableFuture<CardFiles.Decision>()
        future = pending
        onUi { askingState.value = Ask(name, several) }

        // Returns only after answer completes this future with the chosen decision.
        return pending.get()
    }

    fun answer(decision: CardFiles.Decision) {
        askingState.value = null
        future?.complete(decision)
        future = null
    }
}
