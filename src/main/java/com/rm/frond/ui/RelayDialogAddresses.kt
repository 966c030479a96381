package com.rm.frond.ui

import android.content.Context
import com.rm.frond.NetRelay

// Addresses reported by NetRelay, shown in the relay dialog.
internal suspend fun relayDialogAddresses(context: Context): List<String> =
    NetRelay.addresses(context)
