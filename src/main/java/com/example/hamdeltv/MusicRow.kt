/*
 * Gson maps one music entry: name, online link, an untyped poster value and a nullable list of
 * download options.
 */
package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

data class MusicRow(
    @SerializedName("music-name") val name: String?,
    @SerializedName("online-link") val onlineLink: String?,
    @SerializedName("film_poster") val poster: Any?,
    @SerializedName("music-dl-link") val downloadLinks: List<MusicDlItem>?
)
