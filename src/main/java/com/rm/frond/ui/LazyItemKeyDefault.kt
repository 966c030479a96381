package com.rm.frond.ui

// Maps every item to null.
private object LazyItemKeyDefault : (Any?) -> Nothing? {
  /**
   * A lazy list given a null key keys that item by its position.
   */
  override fun invoke(item: Any?): Nothing? = null
}
