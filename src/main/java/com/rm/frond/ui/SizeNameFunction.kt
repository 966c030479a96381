/*
 * Wraps ZaurusCf.sizeName as an (Int) -> String function value to pass where a function is
 * expected.
 */
package com.rm.frond.ui

import com.rm.frond.ZaurusCf

// Names a card size.
internal class SizeNameFunction(private val zaurus: ZaurusCf) : (Int) -> String {
    /**
     * Passes the size straight through, with no range check here.
     */
    override fun invoke(size: Int): String = zaurus.sizeName(size)
}
