/*
 * Wraps the home screen sections and defaults to an empty list.
 */
package com.example.hamdeltv

data class HomeLayoutResponse(
    val sections: List<HomeSectionModel>? = emptyList()
)
