/*
 * Gson model of a favorite entry: its id, linked media and creation time.
 */
package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

data class FavoriteItem(
    @SerializedName("id") val id: Int,
    @SerializedName("media") val media: MovieModel? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
