package com.rm.frond

/**
 * Function reference that calls the activity's `finish` method.
 */
class FinishAction(private val receiver: MessagingActivity): () -> Unit {
    /**
     * Holds a strong reference to the activity, so shouldn't outlive it.
     */
    override fun invoke() = receiver.finish()
}
