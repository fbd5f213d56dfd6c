package tech.milevel.vpn

import org.json.JSONObject
import valviza.Valviza

/** Drop one device binding of the member. */
internal fun confirmDropDevice(
    activity: MainActivity,
    email: String,
    device: JSONObject,
): () -> Unit =
    { activity.changePerson { Valviza.dropDevice(CABINET, it, email, device.optString("id")) } }
