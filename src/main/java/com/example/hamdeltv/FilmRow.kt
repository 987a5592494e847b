/*
 * Gson model of one film row, accepting alternate JSON key spellings for both its link fields.
 */
package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

data class FilmRow(
    @SerializedName(value = "online_link", alternate = ["online-link"])
    val onlineLink: String?,
    @SerializedName(value = "film-dl-link", alternate = ["film_dl_link", "links"])
    val downloadLinks: List<DownloadItem>?
)
