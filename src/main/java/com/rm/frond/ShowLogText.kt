/*
 * Returns the log text CoreLog reads through the activity's application context.
 */
package com.rm.frond

internal suspend fun showLogText(model: RunningModel): String = CoreLog.read(model.activity.applicationContext)
