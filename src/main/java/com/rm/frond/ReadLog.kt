package com.rm.frond

/** Reads the core log's text. */
internal fun readLog(model: RunningModel): String = CoreLog.read(model.activity.applicationContext)
