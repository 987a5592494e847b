package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

/**
 * Gson fills the link from whichever of these four keys is present. It stays null if none is.
 */
data class DownloadItem(
    // لینک را با چند نام مختلف پیدا می‌کند
    @SerializedName(value = "dl-film-link", alternate = ["dl_film_link", "url", "link"])
    val link: String?
)
