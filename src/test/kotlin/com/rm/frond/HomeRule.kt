package com.rm.frond

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.test.StandardTestDispatcher

/**
 * The home page's compose rule, its compositions' coroutines kept on the main thread as on a phone.
 * The rule's own dispatcher goes on with a coroutine on whichever thread resumes it: after a read on
 * the IO dispatcher, a worker that then recomposes beside the main thread. Here they are queued, and
 * run whenever the main thread has nothing else to do.
 */
@OptIn(ExperimentalTestApi::class)
fun homeRule() = StandardTestDispatcher().let { effects ->
    Looper.getMainLooper().queue.addIdleHandler { effects.scheduler.runCurrent(); true }
    createAndroidComposeRule<HomeActivity>(effects)
}
