/*
 * Fetches recipients for the given initial using the activity's application context.
 */
package com.rm.frond

internal suspend fun loadRecipients(
    activity: MessagingActivity,
    initial: String,
): List<MessagingCentre.Recipient> {
    val list = MessagingCentre.recipients(activity.applicationContext, initial)
    return list
}
