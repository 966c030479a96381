/*
 * Sorts files by whether the card read from each file's slot resolves, among the known entries, to
 * a machine named exactly like the file.
 */
package com.rm.frond

import java.io.File
import java.util.Comparator

// Files whose name already matches their card's machine sort first.
class CardsReconcileMachinesComparator(
        private val known: List<Cards.Entry>
) : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        val am = Cards.reconcileMachinesFind(
                known,
                Cards.readSlot(a).card
        )?.card?.machine != a.name
        val bm = Cards.reconcileMachinesFind(
                known,
                Cards.readSlot(b).card
        )?.card?.machine != b.name
        // False sorts before true, so matches come first; a lookup returning null counts as a
        // mismatch.
        return compareValues(am, bm)
    }
}
