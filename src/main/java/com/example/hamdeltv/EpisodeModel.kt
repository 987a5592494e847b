/*
 * Gson model of one episode that picks a playable link and a display title from whichever optional
 * fields the response filled in.
 */
package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

data class EpisodeModel(
    @SerializedName("id") val id: Int? = 0,
    @SerializedName("episode_number") val episodeNumber: Int? = 1,
    @SerializedName("episode") val episodeName: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("poster") val posterUrl: String? = null,
    @SerializedName("online_link") val onlineLink: String? = null,
    @SerializedName(value = "online_link_serial", alternate = ["online-link-serial", "link"])
    val link: String? = null,
    @SerializedName("download_links") val downloadLinks: Any? = null,
    @SerializedName("user_progress") val userProgress: UserProgress? = null
) {
    val safeLink: String
        get() {
            // Tries link, then online link, then a download link, each trimmed and skipped when
            // blank; if none is found, an empty string is returned without calling resolvePlayUrl.
            val raw = link?.trim()?.takeIf { it.isNotEmpty() }
                ?: onlineLink?.trim()?.takeIf { it.isNotEmpty() }
                ?: firstDownloadLink().takeIf { it.isNotEmpty() }
                ?: return ""
            return AppConfig.resolvePlayUrl(raw)
        }

    @Suppress("UNCHECKED_CAST")
    private fun firstDownloadLink(): String {
        val raw = downloadLinks ?: return ""
        return when (raw) {
            is List<*> -> {
                // Only list entries that are maps holding a non-blank string under link count; any
                // other downloadLinks shape yields an empty string.
                val links = raw.mapNotNull { item ->
                    val map = item as? Map<String, Any?> ?: return@mapNotNull null
                    (map["link"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
                }
                // An HLS playlist link wins over entries listed earlier.
                links.firstOrNull { it.contains(".m3u8", ignoreCase = true) }
                    ?: links.firstOrNull()
                    ?: ""
            }
            else -> ""
        }
    }

    /**
     * Unlike the function below, this uses title and episodeName untrimmed and checks them before
     * the number.
     */
    val displayTitle: String
        get() = title ?: episodeName ?: (episodeNumber?.let { "قسمت $it" } ?: "قسمت")

    /** عنوان قسمت (فارسی + fallback) */
    fun displayTitle(fallbackNumber: Int): String {
        // The caller's number, such as the adapter's position plus one, is used only when title, a
        // positive episode number and episodeName all fail.
        title?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        episodeNumber?.takeIf { it > 0 }?.let { return "قسمت $it" }
        episodeName?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return "قسمت $fallbackNumber"
    }
}
