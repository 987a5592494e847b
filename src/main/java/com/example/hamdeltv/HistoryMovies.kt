/*
 * Fetches history through the passed api, dropping entries with null media.
 */
package com.example.hamdeltv

internal suspend fun loadHistoryMovies(api: ApiService, token: String): List<MovieModel> {
    return api.getUserHistory("Bearer $token").mapNotNull { it.media }
}
