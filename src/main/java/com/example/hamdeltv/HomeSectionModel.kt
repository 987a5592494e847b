package com.example.hamdeltv

/**
 * One section of the home layout: a row type (RECENT, CAT, GENRE, MOST_VIEWED_HISTORY,
 * POST_TYPE), the category or genre id it lists, its title and, for POST_TYPE, the post type slug.
 */
data class HomeSectionModel(
    val id: Int = 0,
    val title: String? = null,
    val type: String? = null,
    val slug: String? = null
)
