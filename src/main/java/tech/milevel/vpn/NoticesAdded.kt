package tech.milevel.vpn

// Догружает объявления; возвращает итог Notices.more.
private suspend fun noticesAdded(activity: MainActivity): Boolean = Notices.more(activity, activity.store)
