package com.rm.frond

/** The card's write-protect state. */
internal fun readCardProtection(card: SdCard): Boolean? = card.protection()
