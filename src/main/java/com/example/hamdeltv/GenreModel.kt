/*
 * Gson model of one genre, with an optional slug and a nullable count.
 */
package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

data class GenreModel(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("slug") val slug: String? = null,
    @SerializedName("count") val count: Int? = 0
)
