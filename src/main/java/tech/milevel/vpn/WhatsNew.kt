/*
 * Tracks the last app version whose what's-new hints a user has finished, and turns that into a
 * list of hint entries to show. since reads the stored version from private SharedPreferences and
 * returns the lower bound. pick keeps the hint sets released after that bound and up to the
 * current version, drops steps whose target view cannot be found, and labels each entry. done
 * records the current version once the hints are over, and all version ordering goes through
 * newer.
 */
package tech.milevel.vpn

import android.content.Context
import android.view.View

const val LABEL_TAG = "hint-label"

object WhatsNew {

    /**
     * Lower bound for users whose earlier build stored no version; it parses as 0.0.0, so every
     * set up to the current version qualifies.
     */
    const val BEFORE = "0"

    /**
     * Each set pairs a release version with its steps in display order; pick looks up each step's
     * hint key as a view through its find callback.
     */
    val SETS: List<HintSet> = listOf(
        HintSet(
            version = "1.9.0",
            steps = listOf(
                HintStep(
                    screen = "home",
                    hint = "tab-notices",
                    title = "Уведомления переехали",
                    dot = true,
                    text = {
                        "Колокольчик теперь здесь, внизу, чтобы все кнопки были рядом"
                    },
                ),
                HintStep(
                    screen = "home",
                    hint = "tab-settings",
                    title = "Настройки",
                    dot = true,
                    text = {
                        "Вкладки «Аккаунт» больше нет – он теперь в настройках"
                    },
                ),
                HintStep(
                    screen = "settings",
                    hint = "section-main",
                    title = "Настройки",
                    text = {
                        "Все настройки на месте, как и раньше"
                    },
                ),
            ),
        ),
    )

    val TEST_SETS: List<HintSet> = listOf(
        HintSet(
            version = "0.0.1",
            steps = listOf(
                HintStep(
                    screen = "home",
                    hint = "tab-settings",
                    title = "Проверка подсказок",
                    dot = true,
                    text = { "Так выглядит подсказка о новом. Покажем, где это." },
                ),
                HintStep(
                    screen = "settings",
                    hint = "split",
                    title = "Раздельное туннелирование",
                    text = { "Какие приложения и сайты идут мимо VPN." },
                ),
                HintStep(
                    screen = "settings",
                    hint = "nothing",
                    title = "Этого пункта нет",
                    text = { "Шаг должен пропасть." },
                ),
                HintStep(
                    screen = "home",
                    hint = "countries",
                    title = "Страны",
                    text = { "Выберите, через какую страну идёт VPN." },
                ),
                HintStep(
                    screen = "account",
                    hint = "nothing-here",
                    title = "Нет пункта",
                    text = { "Шаг должен пропасть." },
                ),
                HintStep(
                    screen = "settings",
                    hint = "account-row",
                    title = "Аккаунт",
                    text = { "Почта, устройство и выход." },
                ),
            ),
        ),
    )

    /**
     * Preferences file and key holding the version string last passed to done.
     */
    private const val PREFS = "whatsnew"
    private const val KEY_SEEN = "seen"

    // Returns the last seen version to show hints after, BEFORE for users of
    // older builds without a stored version, or "" when nothing is to be shown.
    fun since(context: Context, current: String, usedBefore: Boolean): String {
        val seen = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_SEEN, null)
        if (seen == null) {
            // A fresh install has nothing new to learn, so current is stored at once and later
            // updates compare against it.
            if (!usedBefore) done(context, current)
            return if (usedBefore) BEFORE else ""
        }
        // If the current version equals or is older than the stored one, as after a downgrade,
        // nothing is shown.
        return if (newer(current, seen)) seen else ""
    }

    fun done(context: Context, current: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_SEEN, current).apply()
    }

    /**
     * Compares only the first three dot-separated numbers after cutting any "-suffix"; missing or
     * non-numeric parts count as 0. For example, "1.9.0-beta" against "1.8.12" differs at the
     * second part, 9 > 8, so true; "1.9" against "1.9.0" is equal, so false.
     */
    fun newer(a: String, b: String): Boolean {
        fun parse(v: String) =
            v.substringBefore('-').split('.').map { it.trim().toIntOrNull() ?: 0 }
        val x = parse(a)
        val y = parse(b)
        for (i in 0 until 3) {
            val p = x.getOrNull(i) ?: 0
            val q = y.getOrNull(i) ?: 0
            if (p != q) return p > q
        }
        return false
    }

    fun pick(
        sets: List<HintSet>,
        since: String,
        current: String,
        find: (String) -> View?,
    ): List<HintEntry> {
        val out = mutableListOf<HintEntry>()
        // Keeps sets with since < version ≤ current and sorts them oldest first, so hints from
        // several skipped releases play in release order.
        sets
            .filter { newer(it.version, since) && !newer(it.version, current) }
            .sortedWith { a, b ->
                when {
                    newer(a.version, b.version) -> 1
                    newer(b.version, a.version) -> -1
                    else -> 0
                }
            }
            .forEach { set ->
                val steps = set.steps.filter { find(it.hint) != null }
                // Steps are filtered before numbering, so the counter covers only the kept steps
                // and leaves out the opening one. Three kept steps give "Новое в 1.9.0", "Шаг 1 из
                // 2", "Шаг 2 из 2", and a set with no kept steps adds nothing.
                steps.forEachIndexed { i, st ->
                    val kicker = if (i == 0) {
                        "Новое в ${set.version.substringBefore('-')}"
                    } else {
                        "Шаг $i из ${steps.size - 1}"
                    }
                    // Each entry carries its set's full version, suffix included, while the kicker
                    // shows it without the suffix.
                    out.add(HintEntry(st, set.version, kicker))
                }
            }
        return out
    }
}
