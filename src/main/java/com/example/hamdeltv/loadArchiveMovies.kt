/*
 * Loads one page of archive posts for a list type. It turns a 1-based page number into a fixed
 * limit and an offset for the matching API call.
 */
package com.example.hamdeltv

suspend fun MainActivity.loadArchiveMovies(page: Int, type: String, api: ApiService, id: Int, slug: String?): List<MovieModel> {
    val limit = 20
    // Page 1 gives offset 0, and page 3 gives (3-1)*20 = 40.
    val offset = (page - 1) * limit
    // MOST_VIEWED_HISTORY ignores paging, so every page gets the same list.
    return when (type) {
        "RECENT" -> api.getRecentPosts(limit, offset = offset)
        "CAT" -> api.getPostsByCategory(id, limit, offset = offset)
        "ACTOR" -> api.getPostsByActor(id, limit, offset = offset)
        "GENRE" -> api.getPostsByGenre(id, limit, offset = offset)
        "MOST_VIEWED_HISTORY" -> api.getMostViewedPosts()
        "POST_TYPE" -> if (!slug.isNullOrEmpty()) api.getPostsByType(slug, count = limit, offset = offset) else api.getRecentPosts(limit, offset = offset)
        else -> emptyList()
    }
}
