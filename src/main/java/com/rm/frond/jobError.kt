package com.rm.frond

/** Runs a job on the card. Returns an error message, or null on success or cancellation. */
private suspend fun jobError(work: (SdCard) -> Unit, card: SdCard, model: RunningModel): String? = try {
    work(card)
    null
} catch (e: Exception) {
    // Only a Failed coded "cancelled" is a cancellation; everything else becomes SdCard.message.
    if (e is SdCard.Failed && e.code == "cancelled") {
        // A cancellation only leaves a note, not an error.
        model.activity.runOnUiThread { model.note = "Cancelled" }
        null
    } else SdCard.message(e)
}
