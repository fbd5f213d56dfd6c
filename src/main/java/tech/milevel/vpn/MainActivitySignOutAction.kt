package tech.milevel.vpn

/** Sign-out action of the account view. */
private fun signOutAction(activity: MainActivity): () -> Unit = { activity.signOut() }
