/*
 * Declares an exception type with no message or fields, visible only within this file.
 */
package com.rm.frond

private class CancellationException : Exception()
