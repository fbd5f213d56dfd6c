/*
 * Pairs each entry's package with its resolved icon, passed through shrink; a failed load hands
 * shrink null instead.
 */
package tech.milevel.vpn

import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

internal suspend fun fillPickerIcons(
    part: List<SplitActivity.AppEntry>,
    activity: SplitActivity,
    manager: PackageManager,
): List<Pair<String, Drawable?>> = part.map { entry ->
    entry.pkg to activity.shrink(runCatching { entry.resolved.loadIcon(manager) }.getOrNull())
}
