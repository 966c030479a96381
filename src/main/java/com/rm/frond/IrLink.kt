package com.rm.frond

/** The Infrared screen's control. */
object IrLink : CoreLink("ir", "irda-mode", "Infrared", "ir")
