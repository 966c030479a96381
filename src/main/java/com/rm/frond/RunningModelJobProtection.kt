/*
 * Suspending wrapper that returns the card's protection answer, which may be null.
 */
package com.rm.frond

suspend fun jobProtection(card: SdCard): Boolean? = card.protection()
