package tech.milevel.vpn

import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun MainActivity.syncAccount(token: String, loud: Boolean) {
	// Only the network call runs on the IO dispatcher; the handlers run on the caller's context,
	// which the render calls rely on.
	withContext(Dispatchers.IO) { fetchProfileResult(token) }.onSuccess { json ->
		val data = JSONObject(json)
		// A revoked account is forgotten and returns early, so the profile is not saved and stats
		// are not reported.
		if (data.optBoolean("revoked")) {
			Journal.w("MileVelVPN", "настройки: доступ отозван")
			store.forgetAccount()
			renderNotices()
			renderAccount()
			if (loud) {
				toast("Доступ отозван – войдите заново")
			}
			return@onSuccess
		}
		val profile = data.optString("profile")
		// Compared before saveProfile overwrites the stored value; after the save it would always
		// match.
		val changed = profile != store.profile()
		Journal.i(
			"MileVelVPN",
			if (changed) "настройки обновлены" else "настройки не изменились"
		)
		store.saveProfile(profile)
		store.markSynced(
			data.optString("name"),
			data.optString("device"),
			data.optBoolean("admin"),
			permsOf(data)
		)
		renderAccount()
		applyLock()
		render()
		if (loud) {
			accountSay("")
			toast("Настройки обновлены")
			showTab("home")
		}
		// The tunnel restarts only when it is running and the profile actually differs.
		if (changed && TunnelService.instance != null) {
			startService(
				Intent(this, TunnelService::class.java)
					.setAction("tech.milevel.vpn.RESTART")
			)
		}
		reportStats(token)
	}.onFailure { error ->
		Journal.w("MileVelVPN", "настройки не скачались", error)
		if (loud) {
			accountSay(errText(error), true)
		}
	}
}
