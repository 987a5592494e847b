/*
 * Fetches the user's favorites by bearer token, dropping entries with null media.
 */
package com.example.hamdeltv

internal suspend fun MainActivity.loadFavoriteMovies(token: String): List<MovieModel> {
        return ApiClient.getService(this).getUserFavorites("Bearer $token")
            .mapNotNull { it.media }
    }
