/*
 * Holds the details of one media item, where many fields are typed Any? because they may arrive as
 * a string, a number or a list. The computed properties turn these fields into plain strings
 * through parseStringOrId. safeImageId takes an image from the music poster, then the film poster,
 * then the cover trailer, then the slider image. rawOnlineLink picks a link in a fixed preference
 * order.
 */
package com.example.hamdeltv

data class AcfData(
    val globalOnlineLink: String?,
    val actors: Any?,
    val story: String?,
    val time: String?,
    val year: String?,
    val imdbRating: String?,
    val director: Any?,
    val filmPosterId: Any?,
    val coverTrailer: Any?,
    val sliderImage2: Any?,
    val serialData: List<SeasonModel>?,
    val filmDlRepeater: List<FilmRow>?,
    val musicData: List<MusicRow>?,
    val isDuble: Boolean = false,
    val isSubtitle: Boolean = false
) {
    /**
     * A null list and an empty list both count as not serial.
     */
    val isSerial: Boolean get() = !serialData.isNullOrEmpty()
    val isMusic: Boolean get() = !musicData.isNullOrEmpty()

    val safeDirector: String? get() = parseStringOrId(director)

    /**
     * An empty string gives null, and a Double is truncated, so 12.9 gives "12". A list uses only
     * its first element, recursively, so [[7]] gives "7". Any other type gives null.
     */
    private fun parseStringOrId(value: Any?): String? {
        return when (value) {
            is String -> if (value.isNotEmpty()) value else null
            is Int -> value.toString()
            is Double -> value.toInt().toString()
            is List<*> -> parseStringOrId(value.firstOrNull())
            else -> null
        }
    }

    val safeFilmPosterId: String? get() = parseStringOrId(filmPosterId)
    val coverTrailerId: String? get() = parseStringOrId(coverTrailer)
    val sliderImage2Id: String? get() = parseStringOrId(sliderImage2)

    val safeImageId: String?
        get() {
            // An empty or unparseable music poster falls through to the film-poster chain.
            if (isMusic && !musicData.isNullOrEmpty()) {
                val poster = parseStringOrId(musicData[0].poster)
                if (!poster.isNullOrEmpty()) return poster
            }
            safeFilmPosterId?.let { if (it.isNotEmpty()) return it }
            coverTrailerId?.let { if (it.isNotEmpty()) return it }
            return sliderImage2Id
        }

    val musicName: String? get() = if (isMusic && !musicData.isNullOrEmpty()) musicData[0].name else null

    /**
     * Only Int elements are kept, so a Double such as 5.0 is dropped, and a non-list value gives
     * an empty list.
     */
    val safeActorsList: List<Int> get() = (actors as? List<*>)?.filterIsInstance<Int>() ?: emptyList()

    /**
     * Playable link resolved through [AppConfig.resolvePlayUrl].
     */
    val safeOnlineLink: String?
        get() = rawOnlineLink()?.let { AppConfig.resolvePlayUrl(it) }

    private fun rawOnlineLink(): String? {
        // The trimmed link must be longer than five characters, so "  abcde " is rejected.
        fun String?.trimLink() = this?.trim()?.takeIf { it.isNotEmpty() && it.length > 5 }

        globalOnlineLink.trimLink()?.let { return it }

        // Without download rows, only globalOnlineLink can supply a link.
        val rows = filmDlRepeater ?: return null

        // 1) m3u8 in online links
        rows.firstNotNullOfOrNull { row ->
            row.onlineLink?.trim()?.takeIf { it.isNotEmpty() && it.contains(".m3u8", ignoreCase = true) }
        }?.let { return it }

        // 2) m3u8 in downloadLinks
        rows.firstNotNullOfOrNull { row ->
            row.downloadLinks.orEmpty().firstNotNullOfOrNull { dl ->
                dl.link?.trim()?.takeIf { it.isNotEmpty() && it.contains(".m3u8", ignoreCase = true) }
            }
        }?.let { return it }

        // 3) Any online link, then any download link
        rows.firstNotNullOfOrNull { it.onlineLink.trimLink() }?.let { return it }
        // Unlike the .m3u8 passes, these fallbacks use trimLink, so a link must have more than
        // five characters.
        rows.firstNotNullOfOrNull { row ->
            row.downloadLinks.orEmpty().firstNotNullOfOrNull { it.link.trimLink() }
        }?.let { return it }

        return null
    }
}
