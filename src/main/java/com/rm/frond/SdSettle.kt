/*
 * Holds optional full and journal files plus a sibling name that defaults to sd.frondsd.
 */
package com.rm.frond

import java.io.File

class SdSettle(
    val full: File?,
    val journal: File?,
    val sibling: String = "sd.frondsd",
)
