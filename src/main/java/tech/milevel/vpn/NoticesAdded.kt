package tech.milevel.vpn

// Догружает объявления; возвращает итог Notices.more.
internal suspend fun noticesAdded(activity: MainActivity): Boolean = Notices.more(activity, activity.store)
