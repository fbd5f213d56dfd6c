package tech.milevel.vpn

import valviza.Valviza

/**
 * The profile JSON comes back as a raw string; failures are captured in the Result.
 */
internal fun fetchProfileResult(token: String): Result<String> = runCatching {
	Valviza.fetchProfile(CABINET, token)
}
