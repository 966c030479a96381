/*
 * Maps a list index to contentType applied to the item there.
 */
package com.rm.frond.ui

private class LazyItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
