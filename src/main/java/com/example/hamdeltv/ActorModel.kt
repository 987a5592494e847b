/*
 * Carries one actor's id, name, two image fields and media count. image is preferred over
 * imageUrl, and acf, description, link, slug and taxonomy always return null.
 */
package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

data class ActorModel(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("image") val image: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("media_count") val mediaCount: Int? = 0
) {
    val batchImage: String? get() = image ?: imageUrl
    /**
     * With both image fields null, an empty string is resolved.
     */
    val safeImage: String get() = AppConfig.resolveMediaUrl(image ?: imageUrl ?: "")

    val count: Int? get() = mediaCount

    val acf: ActorAcf? get() = null
    val description: String? get() = null
    val link: String? get() = null
    val slug: String? get() = null
    val taxonomy: String? get() = null
}
