/*
 * Gson model holding the nullable source URL from JSON field source_url.
 */
package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

data class MediaModel(
    @SerializedName("source_url") val sourceUrl: String?
)
