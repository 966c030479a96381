package com.rm.frond

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.app.ActivityOptionsCompat

// An activity-result registry driven by a plain Activity. A contract that resolves
// without launching has its result posted back on the main thread; permission requests
// go through requestPermissions and everything else through startActivityForResult.
// The activity hands permission results back through dispatchPermissions.
class BarResults(private val activity: Activity) : ActivityResultRegistry(), ActivityResultRegistryOwner {
    override val activityResultRegistry: BarResults get() = this

    override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
        // A contract that can answer without launching, such as permissions already granted, is
        // posted, so its result arrives after launch returns.
        val synchronous = contract.getSynchronousResult(activity, input)
        if (synchronous != null) {
            Handler(Looper.getMainLooper()).post { dispatchResult(requestCode, synchronous.value) }
            return
        }
        val intent = contract.createIntent(activity, input)
        // Permission contracts build an intent with this action and the names in an extra. A plain
        // Activity turns that into requestPermissions with the same request code, so
        // dispatchPermissions can match it.
        if (isPermissionRequest(intent.action)) {
            // A missing extra requests no permissions.
            val permissions = intent.getStringArrayExtra(PERMISSIONS) ?: emptyArray()
            activity.requestPermissions(permissions, requestCode)
        } else {
            activity.startActivityForResult(intent, requestCode, options?.toBundle())
        }
    }

    /**
     * Repackages the permission callback as the intent the permission contracts parse. Returns
     * whether a launch was pending under requestCode.
     */
    fun dispatchPermissions(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean =
        dispatchResult(requestCode, Activity.RESULT_OK,
            Intent().putExtra(PERMISSIONS, permissions).putExtra(GRANT_RESULTS, grantResults))

    companion object {
        // These keys must match the ones the androidx permission contracts read.
        private const val PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS"
        private const val GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"
        fun isPermissionRequest(action: String?) = action == "androidx.activity.result.contract.action.REQUEST_PERMISSIONS"
    }
}
