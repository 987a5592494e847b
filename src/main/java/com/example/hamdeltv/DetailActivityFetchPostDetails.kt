/*
 * Fetches full details for the activity's current movieId.
 */
package com.example.hamdeltv

internal suspend fun DetailActivity.fetchPostDetails(api: ApiService): MovieModel {
        return api.getPostDetails(movieId)
}
