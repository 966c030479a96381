package com.rm.frond

/** The running machine for 68k devices, in its own process with the 68k core ([Emulators]). */
class Frond68kActivity : FrondActivity()
