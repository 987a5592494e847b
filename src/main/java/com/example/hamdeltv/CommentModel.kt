package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

/**
 * Gson fills avatarUrl from either the avatar_url or the author_avatar_url key.
 */
data class CommentModel(
    @SerializedName("id") val id: Int,
    @SerializedName("author_name") val authorName: String? = null,
    @SerializedName("content") private val contentRaw: String? = null,
    @SerializedName(value = "avatar_url", alternate = ["author_avatar_url"]) val avatarUrl: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
) {
    // Exposes the raw content as content.rendered, empty when missing.
    val content: RenderedContent
        get() = RenderedContent(rendered = contentRaw ?: "")

    /**
     * Empty string when created_at is missing, so callers never see null.
     */
    val date: String
        get() = createdAt ?: ""

    // Avatar keyed by size "96", or null when no avatar URL is set.
    val avatarUrls: Map<String, String>?
        get() = avatarUrl?.takeIf { it.isNotBlank() }?.let { mapOf("96" to it) }

    data class RenderedContent(
        val rendered: String
    )
}
