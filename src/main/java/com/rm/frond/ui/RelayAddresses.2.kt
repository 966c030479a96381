package com.rm.frond.ui

import android.content.Context
import com.rm.frond.NetRelay

/**
 * Returns what NetRelay.addresses gives for this context.
 */
internal fun relayAddresses(context: Context): List<String> = NetRelay.addresses(context)
