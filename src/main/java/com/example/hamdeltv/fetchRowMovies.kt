/*
 * Chooses the API call for a home row by its type string. Unknown types give an empty list, and
 * API exceptions reach the caller.
 */
package com.example.hamdeltv

suspend fun MainActivity.fetchRowMovies(row: HomeRowModel, api: ApiService): List<MovieModel> {
    // For RECENT, a post with a null categories list is kept, because the null result is not equal
    // to true.
    return when (row.type) {
        // Recent posts leave out those in the notification category
        "RECENT" -> api.getRecentPosts().filter { movie ->
            !(movie.categories?.any { it.id == notificationCategoryId } == true)
        }
        "CAT" -> api.getPostsByCategory(row.id)
        "GENRE" -> api.getPostsByGenre(row.id)
        "MOST_VIEWED_HISTORY" -> api.getMostViewedPosts()
        "POST_TYPE" -> {
            // A POST_TYPE row with a null or empty slug falls back to recent posts.
            val slug = row.slug
            if (!slug.isNullOrEmpty()) api.getPostsByType(slug) else api.getRecentPosts()
        }
        else -> emptyList()
    }
}
