/*
 * Gson body for adding a history entry; each field maps to a snake_case JSON name, and episodeId
 * and uniqueKey default to null.
 */
package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

data class AddHistoryRequest(
    @SerializedName("media_id") val mediaId: Int,
    @SerializedName("episode_id") val episodeId: Int? = null,
    @SerializedName("progress") val progress: Long,
    @SerializedName("duration") val duration: Long,
    @SerializedName("unique_key") val uniqueKey: String? = null
)
