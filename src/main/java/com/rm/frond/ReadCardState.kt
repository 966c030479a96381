package com.rm.frond

/** The card's insertion state. */
internal fun readCardState(card: SdCard): SdCard.State = card.state()
