/*
 * Chains two orderings: the primary comparator decides, and comparing names only breaks its ties.
 */
package com.rm.frond

/** Then by name. */
private class ThenByName(private val primary: Comparator<ZaurusPcLink.Entry>, private val byName: Comparator<String>) :
  Comparator<ZaurusPcLink.Entry> {
  override fun compare(a: ZaurusPcLink.Entry, b: ZaurusPcLink.Entry): Int {
    val c = primary.compare(a, b)
    // For example, two directories tie at 0, so byName orders them.
    return if (c != 0) c else byName.compare(a.name, b.name)
  }
}
