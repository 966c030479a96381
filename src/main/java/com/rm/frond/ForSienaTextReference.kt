/*
 * Exposes SiboKeys.forSienaText as a function from CharSequence to a list of PalmKeys.Key values,
 * with reflection metadata.
 */
package com.rm.frond

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ForSienaTextReference(receiver: Any) :
    FunctionReferenceImpl(1, receiver, SiboKeys::class.java, "forSienaText",
        "forSienaText(Ljava/lang/CharSequence;)Ljava/util/List;", 0),
    (CharSequence) -> List<PalmKeys.Key> {
    override fun invoke(text: CharSequence) = (receiver as SiboKeys).forSienaText(text)
}
