/*
 * Holds a list of path strings and a flag that marks them to be moved.
 */
package com.rm.frond.ui

internal class Clip(
    val paths: List<String>,
    val move: Boolean,
)
