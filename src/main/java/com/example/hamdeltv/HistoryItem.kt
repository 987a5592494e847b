/*
 * Describes one server-side history entry as Gson parses it from the user-history response.
 */
package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

data class HistoryItem(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("key") val key: String = "",
    @SerializedName("progress") val position: Long = 0,
    @SerializedName("duration") val duration: Long = 0,
    @SerializedName("media") val media: MovieModel? = null,
    @SerializedName("episode") val episode: EpisodeModel? = null,
    @SerializedName("poster") val poster: String? = null,
    @SerializedName("unique_key") val uniqueKey: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
)
