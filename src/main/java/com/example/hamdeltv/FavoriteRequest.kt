/*
 * Gson request body carrying a single media id for favorites.
 */
package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

data class FavoriteRequest(
    @SerializedName("media_id") val mediaId: Int
)
