/*
 * Asks CABINET to send a code to email, capturing any thrown error in the Result.
 */
package tech.milevel.vpn

import valviza.Valviza

internal fun requestCodeResult(email: String): Result<Unit> = runCatching {
    Valviza.requestCode(CABINET, email)
}
