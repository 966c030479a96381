package com.rm.frond

import android.net.Uri
import kotlin.jvm.internal.Ref

// Installs the chosen files through InstallBatch, showing the count
// when there is more than one and keeping the last installed name.
private class RunningModelInstallResult(
	private val uris: List<Uri>,
	private val model: RunningModel,
	private val last: Ref.ObjectRef<String>,
	private val databases: PalmDatabases
) {
	/**
	 * Each install overwrites last, so it ends up holding only the final installed name.
	 */
	suspend fun run(): InstallBatch.Result =
		InstallBatch.run(uris, { uri -> model.displayName(uri) ?: "A file" },
			{ number, total ->
				if (total > 1) model.activity.runOnUiThread {
					// Posted to the UI thread; a single-file install shows no count.
					model.busy = "Installing " + number + " of " + total
				}
			},
			{ uri -> last.element = databases.install(uri) })
}
