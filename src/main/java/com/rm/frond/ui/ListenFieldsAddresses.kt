package com.rm.frond.ui

import android.content.Context
import com.rm.frond.NetRelay

// Addresses reported by NetRelay, shown in the listen fields.
internal suspend fun listenFieldsAddresses(context: Context): List<String> =
    NetRelay.addresses(context)
