package com.rm.frond

/**
 * One shared CoreLink instance whose four strings are fixed for the serial link.
 */
object SerialLink : CoreLink("serial", "serial-mode", "Serial", "serial")
