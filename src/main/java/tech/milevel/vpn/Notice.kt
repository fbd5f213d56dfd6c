package tech.milevel.vpn

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import valviza.Valviza

data class Notice(
	val id: String,
	val kind: String,
	val title: String,
	val text: String,
	val html: String,
	val version: String,
	val dateMs: Long,
	val unread: Boolean,
) {
	/**
	 * A new formatter is built on every read; the time zone is the device default.
	 */
	val date: String
		get() = SimpleDateFormat("dd.MM.yyyy", Locale.US).format(Date(dateMs))

	/** true, если это релиз с версией новее текущей; ошибка сравнения даёт false */
	fun updates(current: String): Boolean =
		kind == "release" && runCatching { Valviza.newerVersion(version, current) }
			.getOrDefault(false)
}
