/*
 * Gson model of one season, whose episode list is read from any of four accepted keys.
 */
package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

data class SeasonModel(
    @SerializedName("id") val id: Int? = 0,
    @SerializedName("season_number") val seasonNumber: Int? = 1,
    @SerializedName("name") val name: String? = null,

    @SerializedName(value = "season-name", alternate = ["dl-links", "dl_links", "episodes"])
    val episodes: List<EpisodeModel>? = emptyList()
) {
    /**
     * Prefers name; otherwise builds a label from seasonNumber, so 3 gives the prefix then 3; it
     * is null only when both are null.
     */
    val seasonName: String? get() = name ?: seasonNumber?.let { "فصل $it" }
}
