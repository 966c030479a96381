/*
 * Suspending pass-through that returns NetRelay.addresses for the given context unchanged.
 */
package com.rm.frond.ui

import android.content.Context

import com.rm.frond.NetRelay

internal suspend fun netRelayAddresses(context: Context): List<String> = NetRelay.addresses(context)
