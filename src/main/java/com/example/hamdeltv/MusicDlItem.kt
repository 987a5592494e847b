/*
 * Gson maps one music download option: two quality fields and a link, each possibly null.
 */
package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

data class MusicDlItem(
    @SerializedName("quality-music-select") val qualitySelect: String?,
    @SerializedName("quality-music") val quality: String?,
    @SerializedName("dl-music-link") val link: String?
)
