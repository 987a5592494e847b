/*
 * Plain category record with optional slug, parent id, count and home flag.
 */
package com.example.hamdeltv

data class CategoryModel(
    val id: Int = 0,
    val name: String = "",
    val slug: String? = null,
    val parent: Int? = null,
    val count: Int? = 0,
    val showOnHome: Boolean? = null
)
