package com.rm.frond.ui

// Looks a key up in the map, throwing if it is missing.
internal class MapValue(private val map: Map<String, String>) : (String) -> String {
    /**
     * getValue throws NoSuchElementException for an absent key instead of returning null.
     */
    override fun invoke(key: String): String = map.getValue(key)
}
