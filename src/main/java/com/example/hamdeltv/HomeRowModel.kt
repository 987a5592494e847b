package com.example.hamdeltv

/**
 * One row of the home screen (or of a root category). items starts empty and is filled by
 * fetchRowMovies; slug is only read by POST_TYPE rows.
 */
data class HomeRowModel(
    val id: Int,
    val title: String,
    val type: String,
    val items: ArrayList<MovieModel>,
    val slug: String? = null
)
