package com.example.hamdeltv

internal suspend fun DetailActivity.setFavorite(add: Boolean, token: String) {
    try {
        // We use the authenticated service because this action requires user token
        val api = ApiClient.getService(this)

        if (add) {
            api.addToFavorites("Bearer $token", FavoriteRequest(movieId))
        } else {
            api.removeFromFavorites("Bearer $token", movieId)
        }
    } catch (e: Exception) {
        // Failures are only logged, so callers cannot tell whether the favorite change took
        // effect.
        e.printStackTrace()
    }
}
