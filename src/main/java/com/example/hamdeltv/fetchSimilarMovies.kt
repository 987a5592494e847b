/*
 * Collects the movie's genre ids and category ids, treating null lists as empty, and passes both
 * to fetchSimilarSuspend.
 */
package com.example.hamdeltv

internal suspend fun DetailActivity.fetchSimilarMovies(movie: MovieModel, api: ApiService): List<MovieModel> {
    val movieGenreIds = movie.genre ?: emptyList()
    val movieCategoryIds = movie.categories?.map { it.id } ?: emptyList()
    return fetchSimilarSuspend(movieGenreIds, movieCategoryIds, api)
}
