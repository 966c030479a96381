/*
 * Exposes FrondActivity.startSync as a no-argument () -> Unit value, with its name and JVM
 * signature available for reflection.
 */
package com.rm.frond

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class StartSyncReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        FrondActivity::class.java,
        "startSync",
        "startSync()V",
        0,
    ),
    () -> Unit {
    override fun invoke() = (receiver as FrondActivity).startSync()
}
