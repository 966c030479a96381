/*
 * Exposes push on ZodiacPad's companion object as a (ZodiacPad.Event) -> Unit value, so the
 * receiver must be that companion.
 */
package com.rm.frond

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ZodiacPushReference(receiver: Any) :
    FunctionReferenceImpl(1, receiver, ZodiacPad.Companion::class.java, "push",
        "push(Lcom/rm/frond/ZodiacPad\$Event;)V", 0), (ZodiacPad.Event) -> Unit {
    override fun invoke(event: ZodiacPad.Event) = (receiver as ZodiacPad.Companion).push(event)
}
