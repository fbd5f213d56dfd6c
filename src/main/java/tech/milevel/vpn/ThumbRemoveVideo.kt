package tech.milevel.vpn

/** Removes this attachment from the pending selection (un-picks it). */
internal fun thumbRemoveVideo(pages: SupportPages, picked: SupportPages.Picked) = { pages.remove(picked) }
