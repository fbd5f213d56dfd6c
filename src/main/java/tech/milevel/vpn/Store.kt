/*
 * Keeps the VPN app's local state in one private SharedPreferences file: the connection profile,
 * the exit country, split-tunneling rules, the signed-in account, the notices feed with its read
 * and notification markers, and alert and update stamps. Every getter reads the preferences fresh,
 * and every setter writes through an editor with apply(), so the methods hold no state of their
 * own. The split getters feed two derived views: splitConfigJson builds the rules handed to the
 * core, and appsHandledBySystem tells whether app rules belong to the Android layer instead.
 * forgetAccount clears the account and notices keys but keeps the profile, country, split settings
 * and device id, while clear() wipes every key.
 */
package tech.milevel.vpn

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Local storage backed by SharedPreferences: profile, country, split tunneling, account and notices state. */
class Store(context: Context) {

    // app context for filesystem access (Notices image cache) on logout
    private val appContext: Context = context.applicationContext
    /**
     * All keys share this one file, so clear() also removes the device id and the split settings.
     */
    private val prefs = context.getSharedPreferences("milevel", Context.MODE_PRIVATE)

    fun profile(): String? = prefs.getString(KEY_PROFILE, null)
    fun saveProfile(json: String) = prefs.edit().putString(KEY_PROFILE, json).apply()
    /**
     * A stored blank string counts the same as no profile.
     */
    fun hasProfile(): Boolean = !profile().isNullOrBlank()

    /** Selected exit country code, or AUTO. */
    fun country(): String = prefs.getString(KEY_COUNTRY, AUTO) ?: AUTO
    fun saveCountry(code: String) = prefs.edit().putString(KEY_COUNTRY, code).apply()

    // --- split tunneling (per-app / per-website) ---
    fun splitMode(): String = prefs.getString(KEY_SPLIT_MODE, MODE_OFF) ?: MODE_OFF
    fun saveSplitMode(mode: String) = prefs.edit().putString(KEY_SPLIT_MODE, mode).apply()

    /** What "only" mode targets: TARGET_SITES or TARGET_APPS. Ignored otherwise. */
    fun splitTarget(): String = prefs.getString(KEY_SPLIT_TARGET, TARGET_APPS) ?: TARGET_APPS
    fun saveSplitTarget(target: String) = prefs.edit().putString(KEY_SPLIT_TARGET, target).apply()

    /**
     * saveSplitApps stores a new HashSet copy, so later changes to the caller's set do not reach
     * the stored value.
     */
    fun splitApps(): Set<String> = prefs.getStringSet(KEY_SPLIT_APPS, emptySet()) ?: emptySet()
    fun saveSplitApps(apps: Set<String>) =
        prefs.edit().putStringSet(KEY_SPLIT_APPS, HashSet(apps)).apply()

    fun splitSites(): List<String> {
        val raw = prefs.getString(KEY_SPLIT_SITES, "[]") ?: "[]"
        // Malformed stored JSON gives an empty list instead of throwing.
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).map { arr.getString(it) }
    }
    /**
     * Stored as a JSON array string, which splitSites parses back in the same order.
     */
    fun saveSplitSites(sites: List<String>) =
        prefs.edit().putString(KEY_SPLIT_SITES, JSONArray(sites).toString()).apply()

    /** Split config for the core: mode, sites and the direct_ru flag. Apps go to the system layer. */
    fun splitConfigJson(): String {
        // Examples: with mode only, target apps and apps {x}, the core gets mode off, no sites and
        // direct_ru equal to directRu(). With no apps selected, it gets mode only, no sites and
        // direct_ru false. With mode only and target sites, it gets only, the site list and false.
        // With mode except, it gets except, the sites and directRu().
        val mode = splitMode()
        // "only apps" is enforced by the system layer, so the core gets no site list
        val onlyApps = mode == MODE_ONLY && splitTarget() == TARGET_APPS
        // with apps selected the core routes everything normally; without a selection it keeps "only"
        // with an empty site list, so it does not tunnel everything
        val coreMode = if (onlyApps && splitApps().isNotEmpty()) MODE_OFF else mode
        val obj = JSONObject().apply {
            put("mode", coreMode)
            put("sites", JSONArray(if (onlyApps) emptyList<String>() else splitSites()))
            // Always empty, because app rules are applied outside the core.
            put("apps", JSONArray())
            // direct_ru is not applied in "only" mode
            put("direct_ru", directRu() && coreMode != MODE_ONLY)
        }
        return obj.toString()
    }

    /** "except" or "only apps" — handled via the Android layer (VpnService per-app rules). */
    fun appsHandledBySystem(): Boolean =
        splitMode() == MODE_EXCEPT || (splitMode() == MODE_ONLY && splitTarget() == TARGET_APPS)

    /** True if any split rule is active. */
    fun splitActive(): Boolean =
        splitMode() != MODE_OFF && (splitApps().isNotEmpty() || splitSites().isNotEmpty())

    /** Account token; null when not signed in. */
    fun accountToken(): String? = prefs.getString(KEY_TOKEN, null)
    fun accountEmail(): String = prefs.getString(KEY_EMAIL, "") ?: ""
    fun accountName(): String = prefs.getString(KEY_NAME, "") ?: ""
    fun accountDevice(): String = prefs.getString(KEY_DEVICE, "") ?: ""
    /** Last account sync (epoch ms); 0 = never. */
    fun accountSynced(): Long = prefs.getLong(KEY_SYNCED, 0L)
    fun signedIn(): Boolean = !accountToken().isNullOrBlank()

    /** Whether the account has the given permission.
     *  No stored list → fall back to the `admin` flag. */
    fun can(perm: String): Boolean {
        // With a stored "a,b", can("a") is true and can("c") is false, and the admin flag is
        // ignored. An empty stored list is saved as "", which splits into [""], so every check
        // fails.
        val p = prefs.getString(KEY_PERMS, null) ?: return prefs.getBoolean(KEY_ADMIN, false)
        return perm in p.split(',')
    }

    /** Remember the signed-in account. */
    fun saveAccount(
        token: String,
        email: String,
        name: String,
        device: String,
        admin: Boolean,
        perms: List<String>?,
    ) = prefs.edit()
        .putString(KEY_TOKEN, token)
        .putString(KEY_EMAIL, email)
        .putString(KEY_NAME, name)
        .putString(KEY_DEVICE, device)
        .putBoolean(KEY_ADMIN, admin)
        .putPerms(perms)
        .apply()

    /** Update the account details without a new login: name/device/admin/perms + the sync stamp. */
    fun markSynced(name: String, device: String, admin: Boolean, perms: List<String>?) {
        // A single editor writes all the fields and the timestamp in one apply(); the token and
        // email are left unchanged.
        prefs.edit()
            .putString(KEY_NAME, name)
            .putString(KEY_DEVICE, device)
            .putBoolean(KEY_ADMIN, admin)
            .putPerms(perms)
            .putLong(KEY_SYNCED, System.currentTimeMillis())
            .apply()
    }

    /**
     * A null list removes the key, so can() falls back to the admin flag. An empty list is still
     * stored, and it denies everything.
     */
    private fun SharedPreferences.Editor.putPerms(perms: List<String>?) =
        if (perms == null) remove(KEY_PERMS)
        else putString(KEY_PERMS, perms.joinToString(","))

    /** Stable UUID of this device. Generated once. */
    fun deviceId(): String {
        // A blank stored id is treated as missing and gets replaced.
        prefs.getString(KEY_DEVICE_ID, null)?.let { if (it.isNotBlank()) return it }
        val fresh = UUID.randomUUID().toString()
        // apply() writes asynchronously, but the new id is returned right away, so the caller does
        // not wait for disk.
        prefs.edit().putString(KEY_DEVICE_ID, fresh).apply()
        return fresh
    }

    /** Log out: wipe the account, notices state and alert markers; the profile and other settings stay. */
    fun forgetAccount() = prefs.edit()
        .remove(KEY_TOKEN).remove(KEY_EMAIL).remove(KEY_NAME)
        .remove(KEY_DEVICE).remove(KEY_SYNCED).remove(KEY_ADMIN).remove(KEY_PERMS)
        .remove(KEY_NOTICES).remove(KEY_NOTICES_SINCE).remove(KEY_NOTICES_ALL).remove(KEY_NOTICES_NEXT)
        .remove(KEY_NOTICES_READ).remove(KEY_NOTICES_NOTIFIED)
        .remove(KEY_ALERT_GONE + Alerts.NEWS).remove(KEY_ALERT_GONE + Alerts.UPDATE)
        .remove(KEY_UPDATE_OPENED)
        // the feed is gone, so drop its cached images too
        .apply().also { Notices.imagesDir(appContext).deleteRecursively() }

    // --- Notices (support/updates feed): stored feed, read-status and notification state ---

    /** Notices JSON array (kept as a string). */
    fun notices(): String = prefs.getString(KEY_NOTICES, "[]") ?: "[]"
    /** Cursor for the next fetch, or "" if none. */
    fun noticesNext(): String = prefs.getString(KEY_NOTICES_NEXT, "") ?: ""

    /** Store the posts themselves + the cursor for the next fetch. */
    fun saveNotices(json: String, next: String) = prefs
        .edit()
        .putString(KEY_NOTICES, json)
        .putString(KEY_NOTICES_NEXT, next)
        .apply()

    /** "Mark all read": the set of all post ids in the feed. null = not set. */
    fun noticesAll(): Set<String>? = if (prefs.contains(KEY_NOTICES_ALL)) {
        // contains() separates "never set" (null) from an empty set that was stored.
        prefs.getStringSet(KEY_NOTICES_ALL, emptySet())
    } else null

    /** Save the set and drop the legacy date. */
    fun saveNoticesAll(ids: Set<String>?) {
        // The legacy date key is dropped on every save, whether ids is null or not.
        val e = prefs.edit().remove(KEY_NOTICES_SINCE)
        if (ids == null) e.remove(KEY_NOTICES_ALL) else e.putStringSet(KEY_NOTICES_ALL, HashSet(ids))
        e.apply()
    }

    /** Ids of posts read locally. */
    fun noticesRead(): Set<String> = prefs.getStringSet(KEY_NOTICES_READ, emptySet()) ?: emptySet()
    /**
     * The set is copied before storing, like the other string sets here.
     */
    fun saveNoticesRead(ids: Set<String>) =
        prefs.edit().putStringSet(KEY_NOTICES_READ, HashSet(ids)).apply()

    /** Ids of posts already shown as a notification. */
    fun noticesNotified(): Set<String> = prefs.getStringSet(KEY_NOTICES_NOTIFIED, emptySet()) ?: emptySet()
    /**
     * Same copy-on-save as saveNoticesRead.
     */
    fun saveNoticesNotified(ids: Set<String>) =
        prefs.edit().putStringSet(KEY_NOTICES_NOTIFIED, HashSet(ids)).apply()

    // --- system alerts (news / update available) ---

    /** Stored dismissal time (epoch ms) for the alert slot; 0 if none. */
    fun alertGone(slot: String): Long = prefs.getLong(KEY_ALERT_GONE + slot, 0L)

    /**
     * The key is KEY_ALERT_GONE plus the slot name. forgetAccount only removes the "news" and
     * "update" slots, so any other slot survives logout.
     */
    fun saveAlertGone(slot: String, ms: Long) =
        prefs.edit().putLong(KEY_ALERT_GONE + slot, ms).apply()

    /** Version whose update was already opened. */
    fun updateOpened(): String = prefs.getString(KEY_UPDATE_OPENED, "") ?: ""
    /**
     * Cleared on logout by forgetAccount, unlike updateNotified.
     */
    fun markUpdateOpened(version: String) =
        prefs.edit().putString(KEY_UPDATE_OPENED, version).apply()

    /** Last automatic support send, ms. */
    fun autoSentAt(): Long = prefs.getLong(KEY_AUTO_SENT, 0L)
    /**
     * Not touched by forgetAccount, so it survives logout.
     */
    fun markAutoSent(ms: Long) = prefs.edit().putLong(KEY_AUTO_SENT, ms).apply()

    /** Version already notified as available. */
    fun updateNotified(): String = prefs.getString(KEY_UPDATE_NOTIFIED, "") ?: ""
    /**
     * Also survives logout, so an update already notified is not announced again after signing in
     * anew.
     */
    fun markUpdateNotified(version: String) =
        prefs.edit().putString(KEY_UPDATE_NOTIFIED, version).apply()

    /** Keep RU traffic off the tunnel. Default ON; an explicit choice is remembered. */
    fun directRu(): Boolean =
        if (prefs.getBoolean(KEY_DIRECT_RU_SET, false)) prefs.getBoolean(KEY_DIRECT_RU, true) else true

    /**
     * Example: with no explicit choice yet, directRu() is true, so saveDirectRu(true) returns
     * early and the choice stays unset. saveDirectRu(false) stores false and sets the flag, and a
     * later saveDirectRu(true) stores true with the flag still set.
     */
    fun saveDirectRu(on: Boolean) {
        if (on == directRu()) return
        prefs.edit().putBoolean(KEY_DIRECT_RU, on).putBoolean(KEY_DIRECT_RU_SET, true).apply()
    }

    /**
     * Also removes the device id, so the next deviceId() call makes a new UUID.
     */
    fun clear() = prefs.edit().clear().apply()

    /**
     * Private keys name the stored entries. The public constants are the values that callers pass
     * to and compare against the split and country getters.
     */
    companion object {
        private const val KEY_PROFILE = "profile"
        private const val KEY_COUNTRY = "country"
        private const val KEY_ADMIN = "account_admin"
        private const val KEY_PERMS = "account_perms" // nullable CSV of permissions (white list)
        // Used only as a prefix; the slot name completes the key.
        private const val KEY_ALERT_GONE = "alert_gone_" // + slot (news/update)
        private const val KEY_UPDATE_OPENED = "update_opened"
        private const val KEY_NOTICES = "notices"
        private const val KEY_NOTICES_ALL = "notices_all"
        // Nothing reads this key; saveNoticesAll and forgetAccount only remove it.
        private const val KEY_NOTICES_SINCE = "notices_since" // legacy, remove-only
        private const val KEY_NOTICES_NEXT = "notices_next"
        private const val KEY_NOTICES_READ = "notices_read" // ids read locally
        private const val KEY_NOTICES_NOTIFIED = "notices_notified" // ids shown as a notification
        private const val KEY_TOKEN = "account_token"
        private const val KEY_EMAIL = "account_email"
        private const val KEY_NAME = "account_name"
        private const val KEY_DEVICE = "account_device"
        private const val KEY_SYNCED = "account_synced"
        private const val KEY_UPDATE_NOTIFIED = "update_notified"
        private const val KEY_AUTO_SENT = "support_auto_sent"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_DIRECT_RU = "split_direct_ru"
        private const val KEY_DIRECT_RU_SET = "split_direct_ru_set" // был ли явный выбор пользователя

        // Default for country() when no code has been saved.
        const val AUTO = "auto"

        // The default split mode. splitActive() is false whenever this is the mode, even when apps
        // or sites are stored.
        const val MODE_OFF = "off"
        const val MODE_EXCEPT = "except" // всё в туннель, выбранное — мимо
        const val MODE_ONLY = "only" // только выбранное — в туннель

        // что MODE_ONLY таргетит; у others MODE_* поле игнорируется
        const val TARGET_SITES = "sites"
        const val TARGET_APPS = "apps"
        // Split keys stay private; callers reach them only through the split getters and setters
        // above.
        private const val KEY_SPLIT_MODE = "split_mode"
        private const val KEY_SPLIT_TARGET = "split_target"
        private const val KEY_SPLIT_APPS = "split_apps"
        private const val KEY_SPLIT_SITES = "split_sites"
    }
}
