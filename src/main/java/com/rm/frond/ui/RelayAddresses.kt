package com.rm.frond.ui

import android.content.Context
import com.rm.frond.NetRelay

/** The relay addresses offered in the relay dialog: what NetRelay.addresses gives for this context. */
fun relayAddresses(context: Context): List<String> =
    NetRelay.addresses(context)
