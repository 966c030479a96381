/*
 * A function that ignores its argument and always returns null.
 */
package com.rm.frond.ui

object LinkCardNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
