/*
 * Exposes PalmButtons.press as a (PalmButton, Boolean) -> Unit value of arity two, forwarding each
 * button and its down flag.
 */
package com.rm.frond

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class PalmButtonPressReference(receiver: Any) :
    FunctionReferenceImpl(2, receiver, PalmButtons::class.java, "press",
        "press(Lcom/rm/frond/PalmButton;Z)V", 0), (PalmButton, Boolean) -> Unit {
    override fun invoke(button: PalmButton, down: Boolean) = (receiver as PalmButtons).press(button, down)
}
