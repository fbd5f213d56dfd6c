/*
 * Runs a background account sync for MainActivity: the server call runs on the IO dispatcher, and
 * the JSON answer is handled back on the caller's context. A revoked answer forgets the account.
 * Otherwise the profile and account fields are saved, the screens redrawn, a running tunnel
 * restarted when the profile changed, and stats reported.
 */
package tech.milevel.vpn

import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Подтянуть свежие настройки (имя, профиль, права) с сервера в фоне;
// при ошибке сохранённые на телефоне данные остаются как есть.
// loud – сообщить пользователю о результате и перейти на вкладку «Главная».
internal suspend fun MainActivity.syncAccountWork(token: String, loud: Boolean) {
    // fetchProfileResult turns any failure of the server call into a Result, so exactly one of
    // the onSuccess or onFailure branches below runs after returning from the IO dispatcher.
    withContext(Dispatchers.IO) { fetchProfileResult(token) }
        .onSuccess { json ->
            val answer = JSONObject(json)
            // сервер отозвал доступ – аккаунт забываем
            if (answer.optBoolean("revoked")) {
                Journal.w("MileVelVPN", "настройки: доступ отозван")
                store.forgetAccount()
                renderNotices(); renderAccount(); applyLock()
                if (loud) toast("Доступ отозван – войдите заново")
                return
            }
            val fresh = answer.optString("profile")
            // Compared before saveProfile overwrites the stored value; a missing "profile" key
            // gives an empty string, which counts as a change whenever a non-empty profile was
            // stored.
            val changed = fresh != store.profile()
            Journal.i("MileVelVPN", if (changed) "настройки обновлены" else "настройки не изменились")
            store.saveProfile(fresh)
            // Name, device, admin flag and permissions are saved together, each falling back to
            // the optString or optBoolean default when the key is absent.
            store.markSynced(answer.optString("name"), answer.optString("device"), answer.optBoolean("admin"), permsOf(answer))
            renderAccount(); applyLock(); render()
            if (loud) {
                accountSay("")
                toast("Настройки обновлены")
                showTab("home")
            }
            // перезапустить работающий туннель только когда профиль действительно новый
            if (changed && TunnelService.instance != null) {
                startService(Intent(this, TunnelService::class.java).setAction("tech.milevel.vpn.RESTART"))
            }
            // Runs only after a successful, non-revoked sync and after the screen update, also
            // when the profile did not change.
            reportStats(token)
        }
        .onFailure {
            Journal.w("MileVelVPN", "настройки не скачались", it)
            if (loud) accountSay(errText(it), true)
        }
}
