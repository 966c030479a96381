package com.rm.frond

/** Progress of a long conversion: [done] of [total] bytes. */
fun interface CardToolProgress { fun progress(done: Long, total: Long) }
