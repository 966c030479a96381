/*
 * Enumerates four link kinds: BEAM, BLUETOOTH, SERIAL and USB.
 */
package com.rm.frond.ui

enum class LinkKind { BEAM, BLUETOOTH, SERIAL, USB }
