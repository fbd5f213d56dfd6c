package tech.milevel.vpn

/** Refresh the notices against the activity's store. */
internal fun refreshNotices(activity: MainActivity) {
    // Passes the activity's own store, so notices read and write the same state the activity
    // holds.
    Notices.refresh(activity, activity.store)
}
