/*
 * Pairs each package name with its application icon, passed through shrink; a failed lookup hands
 * shrink null.
 */
package tech.milevel.vpn

import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

internal suspend fun loadAppIcons(
    part: List<String>,
    activity: SplitActivity,
    manager: PackageManager,
): List<Pair<String, Drawable?>> = part.map { pkg ->
    pkg to activity.shrink(runCatching { manager.getApplicationIcon(pkg) }.getOrNull())
}
