/*
 * Exposes FrondActivity.displayDegrees as a () -> Int value, with arity zero, name and JVM
 * signature for reflection.
 */
package com.rm.frond

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DisplayDegreesReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        FrondActivity::class.java,
        "displayDegrees",
        "displayDegrees()I",
        0,
    ),
    () -> Int {
    override fun invoke() = (receiver as FrondActivity).displayDegrees()
}
