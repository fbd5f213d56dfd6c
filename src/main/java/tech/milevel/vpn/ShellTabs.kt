/*
 * Holds shared shell constants: the ordered list of tabs and the map from each page to the
 * bottom-menu tab it highlights.
 */
package tech.milevel.vpn

// все вкладки оболочки по порядку
internal val TABS = listOf("notices", "share", "home", "settings")

// страница → вкладка нижнего меню; у страницы входа вкладки нет
internal val PAGE_TAB = mapOf("notices" to "notices", "notice" to "notices", "share" to "share", "home" to "home", "settings" to "settings", "account" to "settings", "login" to "")
