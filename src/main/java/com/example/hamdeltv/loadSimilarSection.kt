/*
 * Loads similar movies on the IO dispatcher, then shows them in rvSimilar or hides the section
 * when none come back.
 */
package com.example.hamdeltv

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DetailActivity.loadSimilarSection(
    movie: MovieModel,
    api: ApiService
) {
    val similarMovies = withContext(Dispatchers.IO) {
        fetchSimilarMovies(movie, api)
    }

    if (similarMovies.isNotEmpty()) {
        layoutSimilar.visibility = View.VISIBLE
        rvSimilar.visibility = View.VISIBLE
        // The adapter receives a new mutable copy of the result list.
        rvSimilar.adapter = MovieAdapter(similarMovies.toMutableList())
    } else {
        layoutSimilar.visibility = View.GONE
    }
}
