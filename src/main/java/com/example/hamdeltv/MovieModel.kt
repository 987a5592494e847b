/*
 * MovieModel maps one content item from JSON by Gson field names and derives display and playback
 * values from it, recomputing each on every access. The raw download_links field is typed Any?, so
 * Gson leaves it as plain lists and maps. firstDownloadLink, downloadLinksToRows and
 * musicRowsFromDownloadLinks each walk that list and read entries by string key. Image and play
 * URLs are finished by AppConfig from the raw values chosen here.
 */
package com.example.hamdeltv

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class MovieModel(
    @SerializedName("id") val id: Int,
    @SerializedName("title_fa") val titleFa: String? = null,
    @SerializedName("title_en") val titleEn: String? = null,
    @SerializedName("content_type") val contentType: String? = null,
    @SerializedName("poster") val poster: String? = null,
    @SerializedName("backdrop") val backdrop: String? = null,
    @SerializedName("imdb_rating") val imdbRating: String? = null,
    @SerializedName("year") val year: String? = null,
    @SerializedName("duration") val duration: String? = null,
    @SerializedName("is_dubbed") val isDubbed: Boolean = false,
    @SerializedName("is_subbed") val isSubbed: Boolean = false,
    @SerializedName("genres")
    @JsonAdapter(FlexibleGenreListDeserializer::class)
    val genres: List<GenreModel>? = emptyList(),
    @SerializedName("story") val story: String? = null,
    @SerializedName("imdb_id") val imdbId: String? = null,
    @SerializedName("online_link") val onlineLink: String? = null,
    @SerializedName("download_links") val downloadLinks: Any? = null,
    @SerializedName("categories") val categories: List<CategoryModel>? = emptyList(),
    @SerializedName("directors") val directors: List<ActorModel>? = emptyList(),
    @SerializedName("actors") val actors: List<ActorModel>? = emptyList(),
    @SerializedName("seasons") val seasons: List<SeasonModel>? = emptyList(),
    @SerializedName("user_progress") val userProgress: UserProgress? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
) {
    // Uses titleFa when it is non-blank, otherwise titleEn, which may itself be null or blank.
    val title: Title get() = Title(titleFa?.takeIf { it.isNotBlank() } ?: titleEn)
    val content: Content get() = Content(story)
    val modified: String? get() = updatedAt
    val genre: List<Int> get() = genres?.map { it.id } ?: emptyList()
    // Regroups the flat fields into AcfData: backdrop fills both coverTrailer and sliderImage2,
    // only the first director's id is kept, and musicData is built only when contentType is
    // "music".
    val acf: AcfData
        get() = AcfData(
            globalOnlineLink = onlineLink,
            actors = actors?.map { it.id },
            story = story,
            time = duration,
            year = year,
            imdbRating = imdbRating,
            director = directors?.firstOrNull()?.id,
            filmPosterId = poster,
            coverTrailer = backdrop,
            sliderImage2 = backdrop,
            serialData = seasons,
            filmDlRepeater = downloadLinksToRows(downloadLinks),
            musicData = if (contentType == "music") musicRows() else null,
            isDuble = isDubbed,
            isSubtitle = isSubbed,
        )

    // Same choice as title, but a missing titleEn gives "" instead of null.
    val displayTitle: String
        get() = titleFa?.takeIf { it.isNotBlank() } ?: titleEn.orEmpty()

    // Any non-empty seasons list counts, so an item typed as something else but carrying seasons
    // is still treated as a series.
    fun isSeriesModel(): Boolean = contentType == "series" || !seasons.isNullOrEmpty()
    fun isMusicModel(): Boolean = contentType == "music"
    // Poster falls back to a non-blank backdrop, and safeBackdrop does the reverse; when both are
    // blank, an empty string goes to resolveMediaUrl.
    val safePoster: String
        get() = buildImageUrl(poster?.takeIf { it.isNotBlank() } ?: backdrop?.takeIf { it.isNotBlank() }.orEmpty())
    val safeBackdrop: String
        get() = buildImageUrl(backdrop?.takeIf { it.isNotBlank() } ?: poster?.takeIf { it.isNotBlank() }.orEmpty())

    private fun buildImageUrl(target: String): String = AppConfig.resolveMediaUrl(target)

    // Prefers an HLS master playlist, then any .m3u8 link, then the first link.
    fun firstDownloadLink(): String {
        // Any value that is not a list, including null or a single map, yields "".
        when (val raw = downloadLinks) {
            is List<*> -> {
                val candidates = raw.mapNotNull { item ->
                    (item as? Map<*, *>)?.get("link") as? String
                }.map { it.trim() }.filter { it.isNotEmpty() }
                if (candidates.isEmpty()) return ""
                // For links "a.mp4", "b/index.m3u8" and "c/MASTER.m3u8" this returns the third,
                // since the match ignores case; without it, the second; with neither, "a.mp4".
                return candidates.firstOrNull { it.contains("master.m3u8", ignoreCase = true) }
                    ?: candidates.firstOrNull { it.contains(".m3u8", ignoreCase = true) }
                    ?: candidates.first()
            }
            else -> return ""
        }
    }

    // The online link and the chosen download link both go to AppConfig, which picks between them.
    val safePlayUrl: String
        get() = AppConfig.resolveBestPlayUrl(
            onlineLink = onlineLink,
            fallbackRaw = firstDownloadLink(),
        )

    val rawPlayUrl: String
        get() = AppConfig.resolvePlayUrl(firstDownloadLink())

    val safeActors: List<Int> get() = actors?.map { it.id } ?: emptyList()

    // These three always return null.
    val featuredMediaId: Int? get() = null
    val watchHistoryList: List<HistoryItem>? get() = null
    val typeOfPost: List<Int>? get() = null

    // Rows from download_links win when there are any; otherwise each episode of the first season
    // becomes a row with the item's poster and no download qualities. Null means neither source
    // gave a row.
    private fun musicRows(): List<MusicRow>? {
        musicRowsFromDownloadLinks(downloadLinks)?.takeIf { it.isNotEmpty() }?.let { return it }
        val episodes = seasons?.firstOrNull()?.episodes ?: return null
        return episodes.map { ep -> MusicRow(ep.displayTitle, ep.link ?: ep.onlineLink, poster, null) }.takeIf { it.isNotEmpty() }
    }

    private fun musicRowsFromDownloadLinks(raw: Any?): List<MusicRow>? {
        val list = raw as? List<*> ?: return null
        val rows = list.mapNotNull { item ->
            val m = item as? Map<*, *> ?: return@mapNotNull null
            // The name comes from "music-name", then "title".
            val name = (m["music-name"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
                ?: (m["title"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
            val onlineLink = (m["online_link"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
            val qualities = (m["qualities"] as? List<*>)?.mapNotNull { q ->
                val qm = q as? Map<*, *> ?: return@mapNotNull null
                // A quality entry without a non-blank "dl-music-link" is dropped.
                val dl = (qm["dl-music-link"] as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                MusicDlItem(
                    qualitySelect = qm["quality-music-select"] as? String,
                    quality = qm["quality-music"] as? String,
                    link = dl
                )
            }
            // An entry with neither a name nor an online link is skipped, even if it has
            // qualities.
            if (name == null && onlineLink == null) return@mapNotNull null
            // An entry's own poster is resolved through buildImageUrl, but the fallback is the
            // item's raw poster value, which is not resolved.
            val poster = (m["poster"] as? String)?.trim().orEmpty().let { p ->
                if (p.isNotEmpty()) buildImageUrl(p) else this.poster
            }
            MusicRow(name = name, onlineLink = onlineLink, poster = poster, downloadLinks = qualities?.takeIf { it.isNotEmpty() })
        }
        // An empty result becomes null, so callers see null rather than an empty list.
        return rows.takeIf { it.isNotEmpty() }
    }

    private fun downloadLinksToRows(raw: Any?): List<FilmRow>? {
        val list = raw as? List<*> ?: return null
        val rows = list.mapNotNull { item ->
            val m = item as? Map<*, *> ?: return@mapNotNull null
            // Entries without a non-blank "link" are skipped, and every kept row has a null online link.
            val link = (m["link"] as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            FilmRow(onlineLink = null, downloadLinks = listOf(DownloadItem(link)))
        }
        // As with the music rows, having no usable links gives null instead of an empty list.
        return rows.takeIf { it.isNotEmpty() }
    }
}
