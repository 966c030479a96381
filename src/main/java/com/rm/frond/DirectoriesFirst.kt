/*
 * Reverses the natural order of the directory values by swapping the arguments, so a true value
 * sorts before false.
 */
package com.rm.frond

/** Folders before files. */
private class DirectoriesFirst : Comparator<ZaurusPcLink.Entry> {
  override fun compare(a: ZaurusPcLink.Entry, b: ZaurusPcLink.Entry): Int = compareValues(b.directory, a.directory)
}
