/*
 * Builds a download file name from the first usable source: Content-Disposition filename* decoded
 * with its declared charset, then plain filename, then the last URL path segment, then a default.
 * The result loses any directory part and invalid characters and is capped at 120 characters. It
 * gets an extension from the MIME type only when it has none.
 */
package com.velmezo.market

import java.net.URLDecoder
import java.nio.charset.Charset
import java.util.Locale

object DownloadFileNames {
    fun choose(
        contentDisposition: String?,
        url: String?,
        mimeType: String?,
    ): String {
        val raw = filenameFromContentDisposition(contentDisposition)
            ?: filenameFromUrl(url)
            ?: DEFAULT_FILE_NAME

        // A name that sanitizes to blank, such as "...", becomes "download".
        return sanitize(raw).ifBlank { DEFAULT_FILE_NAME }.let { ensureExtension(it, mimeType) }
    }

    fun sanitize(value: String): String =
        value.substringAfterLast('/')
            .substringAfterLast('\\')
            .replace(InvalidFileNameCharacters, "_")
            .trim()
            .trim('.')
            .take(MAX_FILE_NAME_LENGTH)

    private fun filenameFromContentDisposition(contentDisposition: String?): String? {
        if (contentDisposition.isNullOrBlank()) return null

        findParameter(contentDisposition, "filename*")?.let { encoded ->
            decodeRfc5987(encoded)?.takeIf { it.isNotBlank() }?.let { return it }
        }

        return findParameter(contentDisposition, "filename")
            ?.trim('"')
            ?.takeIf { it.isNotBlank() }
    }

    private fun findParameter(header: String, name: String): String? {
        val escapedName = Regex.escape(name)
        // Matches at the start or after a semicolon, case-insensitively, taking a quoted value or
        // text up to the next semicolon, so searching for filename skips filename*.
        val pattern = Regex("(?i)(?:^|;)\\s*" + escapedName + "\\s*=\\s*(\"[^\"]*\"|[^;]*)")
        val match = pattern.find(header) ?: return null
        return match.groupValues.getOrNull(1)?.trim()
    }

    private fun decodeRfc5987(value: String): String? {
        val unquoted = value.trim('"')
        // Expects charset'language'value; any other shape is decoded whole as UTF-8, and an
        // unknown charset also falls back to UTF-8.
        val parts = unquoted.split("'", limit = 3)
        if (parts.size != 3) {
            return decodePercent(unquoted, Charsets.UTF_8)
        }

        val charset = runCatching { charset(parts[0]) }.getOrDefault(Charsets.UTF_8)
        return decodePercent(parts[2], charset)
    }

    private fun filenameFromUrl(url: String?): String? {
        if (url == null) return null

        val path = parseUriOrNull(url)?.rawPath ?: return null
        return path.substringAfterLast('/').takeIf { it.isNotBlank() }?.let { decodePercent(it, Charsets.UTF_8) }
    }

    private fun decodePercent(value: String, charset: Charset): String? =
        runCatching { URLDecoder.decode(value.replace("+", "%2B"), charset.name()) }.getOrNull()

    private fun ensureExtension(fileName: String, mimeType: String?): String {
        val existingExtension = fileName.substringAfterLast('.', missingDelimiterValue = "")
        if (existingExtension.isNotBlank()) return fileName

        val extension = when (mimeType?.lowercase(Locale.US)?.substringBefore(';')?.trim()) {
            "image/jpeg", "image/jpg" -> "jpg"
            "image/png" -> "png"
            "image/webp" -> "webp"
            "image/gif" -> "gif"
            "application/pdf" -> "pdf"
            else -> null
        }

        return if (extension == null) fileName else "$fileName.$extension"
    }

    private val InvalidFileNameCharacters = Regex("[/\\\\:*?\"<>|\\p{Cntrl}]")
    private const val DEFAULT_FILE_NAME = "download"
    private const val MAX_FILE_NAME_LENGTH = 120
}
