/*
 * Maps a list index to key applied to that item.
 */
package com.rm.frond.ui

private class LazyItemKey(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return key(items[index])
  }
}
