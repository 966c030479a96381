/*
 * Exposes FrondActivity.syncState as a (String) -> Unit value. The class is private, so only this
 * file can create it.
 */
package com.rm.frond

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class SyncStateReference(receiver: Any) :
    FunctionReferenceImpl(1, receiver, FrondActivity::class.java, "syncState",
        "syncState(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(state: String) = (receiver as FrondActivity).syncState(state)
}
