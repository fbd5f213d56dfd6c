/*
 * Lists launcher activities as one AppEntry per package, sorted by lower-cased label. distinctBy
 * keeps only the first activity found for each package, so an app with several launcher activities
 * appears once.
 */
package tech.milevel.vpn

import android.content.Intent

internal suspend fun installedApps(activity: SplitActivity): List<SplitActivity.AppEntry> =
    activity.packageManager.queryIntentActivities(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
        0,
    )
        .distinctBy { it.activityInfo?.applicationInfo?.packageName }
        .mapNotNull { resolved ->
            val info = resolved.activityInfo?.applicationInfo
            // Drops entries that lack application info, and this app's own package.
            if (info == null || info.packageName == activity.packageName) {
                null
            } else {
                SplitActivity.AppEntry(
                    resolved,
                    info.packageName,
                    activity.packageManager.getApplicationLabel(info).toString(),
                )
            }
        }
        .sortedBy { it.label.lowercase() }
