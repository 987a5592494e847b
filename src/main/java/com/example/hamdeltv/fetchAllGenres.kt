/*
 * Fetches all genres, turning any exception into an empty list.
 */
package com.example.hamdeltv

internal suspend fun fetchAllGenres(api: ApiService): List<GenreModel> =
    try {
        api.getAllGenres()
    } catch (_: Exception) {
        emptyList()
    }
