/*
 * Fetches every genre from the read service; failures reach the caller.
 */
package com.example.hamdeltv

internal suspend fun MainActivity.loadGenres(): List<GenreModel> {
        return ApiClient.getReadService(this).getAllGenres()
    }
