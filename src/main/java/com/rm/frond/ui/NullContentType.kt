/*
 * Content-type function that returns null for every row, so rows share one type.
 */
package com.rm.frond.ui

import com.rm.frond.CardChoices.Row

internal object NullContentType : (Row) -> Nothing? {
    override fun invoke(row: Row): Nothing? = null
}
