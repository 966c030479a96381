/*
 * Passes through the card's memoryStickPro result, with no handling of anything it throws.
 */
package com.rm.frond

private suspend fun jobPro(card: SdCard): Boolean = card.memoryStickPro()
