/*
 * Exposes FrondActivity.answerPartnership as a (Boolean) -> Unit value that carries its name and
 * JVM signature for reflection.
 */
package com.rm.frond

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class AnswerPartnershipReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        FrondActivity::class.java,
        "answerPartnership",
        "answerPartnership(Z)V",
        0,
    ),
    (Boolean) -> Unit {
    /**
     * The receiver is only cast here, so a wrong type fails on the first call.
     */
    override fun invoke(setUp: Boolean) = (receiver as FrondActivity).answerPartnership(setUp)
}
