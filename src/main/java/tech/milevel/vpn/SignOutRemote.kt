package tech.milevel.vpn

import valviza.Valviza

/**
 * Any exception from the call is captured in the Result instead of being thrown.
 */
internal fun signOutResult(token: String): Result<Unit> = runCatching {
	Valviza.signOut(CABINET, token)
}
