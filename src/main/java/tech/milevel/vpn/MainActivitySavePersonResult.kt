/*
 * Sends the new name and newEmail for email to CABINET; thrown errors become a failed Result.
 */
package tech.milevel.vpn

import valviza.Valviza

internal fun savePersonResult(
    token: String,
    email: String,
    name: String,
    newEmail: String,
): Result<Unit> = runCatching {
    Valviza.rename(CABINET, token, email, name, newEmail)
}
