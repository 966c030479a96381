package com.rm.frond

/** Whether the inserted card is a Memory Stick Pro. */
internal fun readCardPro(card: SdCard): Boolean = card.memoryStickPro()
