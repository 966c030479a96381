/*
 * Suspending wrapper that returns the card's current state from SdCard.state.
 */
package com.rm.frond

suspend fun jobState(card: SdCard): SdCard.State = card.state()
