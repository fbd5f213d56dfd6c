package tech.milevel.vpn

import android.graphics.Bitmap
import android.net.Uri

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Adds the attachment-picker results as selected files. Returns the most recent
 * validation error shown to the user, or an empty string when everything was
 * accepted.
 */
internal suspend fun addPickedProblem(uris: List<Uri>, pages: SupportPages): String {
    var problem = ""
    for (uri in uris) {
        // Checked before any work on the URI, so a sixth pick stops the loop and all later URIs
        // are skipped, not just this one.
        if (pages.files.size >= 5) { problem = "Не больше 5 вложений"; break }
        val mime = pages.activity.contentResolver.getType(uri).orEmpty()
        val ext = SupportPages.EXT[mime]
        // An unknown or missing MIME type rejects only this URI; the loop goes on, and a later
        // error replaces this message.
        if (ext == null) { problem = "Подойдут скриншоты PNG, JPEG, GIF, WebP и видео MP4, MOV, WebM"; continue }
        val video = mime.startsWith("video/")
        val (name, size) = pages.describe(uri, ext)
        // 50 MB for videos, 10 MB for screenshots
        val limit = if (video) 52428800L else 10485760L
        // The reported size is checked before copying; the copy gets the same limit.
        if (size > limit) { problem = if (video) "Видео больше 50 МБ – такое не отправить" else "Скриншот больше 10 МБ – такой не отправить"; continue }
        val copy: File? = runCatching { pages.copy(uri, name, limit) }.getOrNull()
        // Any failure while copying shows up here as null.
        if (copy == null) { problem = "Не получилось прочитать «$name»"; continue }
        // A thumbnail that fails to build leaves it null; the attachment is still added.
        val thumb: Bitmap? = runCatching {
            if (video) Viewer.frame(copy)?.let { pages.scaled(it) } else Viewer.decode(copy, 360, 360)
        }.getOrNull()
        // The selection is only changed on the main thread.
        withContext(Dispatchers.Main) { pages.files.add(SupportPages.Picked(copy, video, thumb)) }
    }
    return problem
}
