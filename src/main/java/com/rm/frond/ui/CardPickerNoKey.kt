/*
 * A function that ignores its argument and always returns null.
 */
package com.rm.frond.ui

object CardPickerNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
