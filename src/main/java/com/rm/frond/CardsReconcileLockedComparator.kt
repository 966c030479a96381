/*
 * Orders files by plain lexicographic comparison of their names.
 */
package com.rm.frond

import java.io.File
import java.util.Comparator

class CardsReconcileLockedComparator : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(a.name, b.name)
}
