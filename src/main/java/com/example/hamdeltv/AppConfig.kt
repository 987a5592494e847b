/*
 * Holds the app's host settings and turns relative or partly encoded media and play links into
 * absolute, percent-encoded URLs. The mutable host fields are shared state, read on every call, so
 * reassigning one changes all later results. resolveMediaUrl, resolvePlayUrl and
 * resolveBestPlayUrl pass their output through encodeUrl, which keeps scheme, host and everything
 * from the first '?' as given, and re-encodes each path segment. The playlist helpers classify
 * links by extension and derive master.m3u8 siblings and proxy-to-storage alternates for playback
 * fallbacks.
 */
package com.example.hamdeltv

import java.io.ByteArrayOutputStream

object AppConfig {
    const val DEFAULT_BASE_URL  = "https://convert.mediahub.example/"
    const val DEFAULT_STORAGE_PLAY_URL = "https://files4.mediahub.example/"
    const val PWA_BASE_URL      = "https://app.mediahub.example/"

    var BASE_URL: String            = DEFAULT_BASE_URL
    var STORAGE_PLAY_URL: String    = DEFAULT_STORAGE_PLAY_URL
    var TELEGRAM_SUPPORT: String    = "https://t.me/mediahub_support"
    var READ_BASE_URL: String       = ""
    var MEDIA_BASE_URL: String      = ""

    var HLS_PROXY_BASE: String      = "https://app.mediahub.example/hls-proxy/"
    var VIDEO_BASE_URL: String      = ""

    val hasReadHost: Boolean get() = READ_BASE_URL.startsWith("https://")
    val hasMediaHost: Boolean get() = MEDIA_BASE_URL.startsWith("https://")

    fun encodeUrl(raw: String?): String {
        val source = raw?.trim().orEmpty()
        if (source.isEmpty()) return ""
        val schemeEnd = source.indexOf("://")
        if (schemeEnd <= 0) return source
        val firstSlash = source.indexOf('/', schemeEnd + 3).takeIf { it >= 0 } ?: source.length
        if (firstSlash >= source.length) return source
        val prefix = source.substring(0, firstSlash)
        val rest = source.substring(firstSlash)
        val queryStart = rest.indexOf('?').takeIf { it >= 0 } ?: rest.length
        val rawPath = rest.substring(0, queryStart)
        val suffix = rest.substring(queryStart)
        // Empty segments stay empty, so leading, trailing and doubled slashes survive the split
        // and join.
        val encodedPath = rawPath.split('/').joinToString("/") { segment ->
            if (segment.isEmpty()) "" else encodeSegment(segment)
        }
        return prefix + encodedPath + suffix
    }

    /**
     * Decoding first means an already-encoded %20 becomes a space and is written back as %20, not
     * %2520.
     */
    private fun encodeSegment(segment: String): String {
        val decoded = decodePercent(segment)
        return buildString(decoded.length + 8) {
            decoded.toByteArray(Charsets.UTF_8).forEach { byte ->
                val value = byte.toInt() and 0xFF
                val ch = value.toChar()
                // Only ASCII letters, digits and the listed path punctuation pass through; every
                // other UTF-8 byte, including each byte of a multi-byte character, is escaped as
                // %XX, e.g. a space (0x20) becomes %20.
                if (value < 128 && ch.isPathChar()) {
                    append(ch)
                } else {
                    append('%')
                    append(HEX_DIGITS[value shr 4])
                    append(HEX_DIGITS[value and 0x0F])
                }
            }
        }
    }

    private fun Char.isPathChar(): Boolean =
        (this in 'A'..'Z') || (this in 'a'..'z') || (this in '0'..'9') || this in "-._~!\$&'()*+,;=:@"

    private fun decodePercent(value: String): String {
        if (value.indexOf('%') < 0) return value
        val out = ByteArrayOutputStream(value.length)
        var index = 0
        while (index < value.length) {
            val char = value[index]
            // A '%' is decoded only when two hex digits follow it; otherwise it is copied
            // literally, so 100% stays 100% here and encodeSegment later writes 100%25.
            if (char == '%' && index + 2 < value.length) {
                val high = hexValue(value[index + 1])
                val low = hexValue(value[index + 2])
                if (high >= 0 && low >= 0) {
                    // Raw bytes are collected, so a multi-byte character escaped as several %XX
                    // triples is rebuilt when the buffer is decoded at the end.
                    out.write((high shl 4) or low)
                    index += 3
                    continue
                }
            }
            out.write(char.toString().toByteArray(Charsets.UTF_8))
            index++
        }
        return String(out.toByteArray(), Charsets.UTF_8)
    }

    private fun hexValue(ch: Char): Int =
        when (ch) {
            in '0'..'9' -> ch - '0'
            in 'a'..'f' -> ch - 'a' + 10
            in 'A'..'F' -> ch - 'A' + 10
            else -> -1
        }

    /** True when [value] names a raw video file (after query/fragment strip). */
    fun isRawVideoFile(value: String?): Boolean {
        val path = value.orEmpty().substringBefore('?').substringBefore('#').lowercase()
        return path.endsWith(".mkv") || path.endsWith(".mp4") || path.endsWith(".avi") ||
            path.endsWith(".mov") || path.endsWith(".m4v") || path.endsWith(".webm") ||
            path.endsWith(".ts")
    }

    /** True when [value] is an HLS playlist URL (after query/fragment strip). */
    fun isHlsPlaylist(value: String?): Boolean {
        val path = value.orEmpty().trim().substringBefore('?').substringBefore('#').lowercase()
        return path.endsWith(".m3u8")
    }

    /**
     * Returns the `master.m3u8` in the same directory as a raw video file (`.../x.mp4` → `.../master.m3u8`),
     * or an empty string when [link] is not a raw video file.
     */
    fun hlsSiblingOf(link: String?): String {
        val trimmed = link.orEmpty().trim()
        if (trimmed.isEmpty() || isHlsPlaylist(trimmed) || !isRawVideoFile(trimmed)) return ""
        val slash = trimmed.lastIndexOf('/')
        if (slash <= 0) return ""
        return trimmed.substring(0, slash + 1) + "master.m3u8"
    }

    /** Prefers an HLS playlist from either link, then the online link, then the fallback. */
    fun resolveBestPlayUrl(onlineLink: String?, fallbackRaw: String?): String {
        // Both links are encoded before the checks, so an HLS fallback beats a non-HLS online
        // link.
        val best = encodeUrl(onlineLink)
        val raw = encodeUrl(fallbackRaw)
        if (isHlsPlaylist(best)) return best
        if (isHlsPlaylist(raw)) return raw
        if (best.isNotEmpty()) return best
        return raw
    }

    /**
     * Ordered alternate URLs for the same object, excluding [link] itself.
     */
    fun playAlternatives(link: String?): List<String> {
        val primary = encodeUrl(link)
        if (primary.isEmpty()) return emptyList()

        // A candidate is added only if non-empty, different from the primary link and not yet
        // listed, so helpers can return an empty string to mean no alternative.
        fun add(list: ArrayList<String>, url: String) {
            val n = encodeUrl(url)
            if (n.isEmpty()) return
            if (n != primary && !list.contains(n)) list.add(n)
        }

        val out = ArrayList<String>(3)
        when {
            // A link ending in a slash is treated as a directory: its master.m3u8 comes before the
            // storage twin. Each branch adds at most two entries.
            primary.endsWith("/") -> {
                add(out, primary + "master.m3u8")
                add(out, directStorageTwin(primary))
            }
            else -> {
                add(out, directStorageTwin(primary))
                when {
                    isRawVideoFile(primary) -> add(out, hlsSiblingOf(primary))
                    isHlsPlaylist(primary) -> add(out, masterSiblingOf(primary))
                }
            }
        }
        return out
    }

    /** Maps an HLS proxy URL to the same object under `vault/` on the video or storage host. */
    private fun directStorageTwin(url: String): String {
        val proxy = HLS_PROXY_BASE.trim().let { if (it.endsWith("/")) it else "$it/" }
        if (proxy.length <= 8 || !url.startsWith(proxy)) return ""
        val rawBase = VIDEO_BASE_URL.takeIf { it.startsWith("https://") }
            ?: STORAGE_PLAY_URL.takeIf { it.startsWith("https://") }
            ?: return ""
        val base = rawBase.let { if (it.endsWith("/")) it else "$it/" }
        val tail = url.removePrefix(proxy).takeIf { it.isNotEmpty() } ?: return ""
        val objectKey = if (tail.startsWith("vault/")) tail else "vault/$tail"
        return base + objectKey
    }

    private fun masterSiblingOf(link: String): String {
        val trimmed = link.trim()
        if (trimmed.endsWith("/master.m3u8")) return ""
        val slash = trimmed.lastIndexOf('/')
        if (slash <= 0) return ""
        return trimmed.substring(0, slash + 1) + "master.m3u8"
    }

    fun resolveMediaUrl(target: String?): String {
        val trimmed = target.orEmpty().trim()
        if (trimmed.isEmpty()) return ""
        return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            encodeUrl(trimmed)
        } else {
            val baseUrl = if (hasMediaHost && trimmed.startsWith("/media/")) MEDIA_BASE_URL else BASE_URL
            encodeUrl(
                baseUrl.withTrailingSlash().dropLast(1) +
                    if (trimmed.startsWith("/")) trimmed else "/$trimmed",
            )
        }
    }

    /**
     * Resolves a play link to an absolute, encoded URL. Absolute links are only encoded;
     * `/vault/` paths go to [VIDEO_BASE_URL] when set, otherwise to [HLS_PROXY_BASE];
     * any other path is resolved against [STORAGE_PLAY_URL].
     */
    fun resolvePlayUrl(link: String?): String {
        val trimmed = link.orEmpty().trim()
        if (trimmed.isEmpty()) return ""

        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return encodeUrl(trimmed)
        }

        if (trimmed.startsWith("/vault/")) {
            // The video host keeps the "vault/" prefix, as in directStorageTwin; the HLS proxy
            // adds it itself.
            val base = VIDEO_BASE_URL.takeIf { it.startsWith("https://") }?.let { it.withTrailingSlash() + "vault/" }
                ?: HLS_PROXY_BASE
            // Example with VIDEO_BASE_URL empty: /vault/abc/x.mp4 becomes HLS_PROXY_BASE followed
            // by abc/x.mp4.
            return encodeUrl(base.withTrailingSlash() + trimmed.removePrefix("/vault/"))
        }

        return encodeUrl(STORAGE_PLAY_URL.withTrailingSlash() + trimmed.removePrefix("/"))
    }

    private fun String.withTrailingSlash(): String = if (endsWith("/")) this else "$this/"

    private const val HEX_DIGITS = "0123456789ABCDEF"
}
