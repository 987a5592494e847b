/*
 * Fills in a loaded movie's director line and clickable genre list, fetching both on the IO
 * dispatcher and then updating views on the caller's context.
 */
package com.example.hamdeltv

import android.content.Intent
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DetailActivity.applyMovieDetails(movie: MovieModel, api: ApiService) {
        // Runs to completion before the genre lookup starts.
        val directorName = withContext(Dispatchers.IO) { fetchDirectorName(movie, api) }

        // Update the UI
        txtDirector.text = getString(R.string.txt_director_format, directorName)

        // Genre matching logic; skipped for music posts
        val genreIds = movie.genre ?: emptyList()
        // Null genres count as empty, and music posts skip the genre list.
        if (genreIds.isNotEmpty() && movie.acf?.isMusic != true) {
                val allGenres = withContext(Dispatchers.IO) { fetchAllGenres(api) }
                // Keeps only genres whose id is in the post's list; for example, ids [3, 7] keep
                // genres 3 and 7.
                val matchedGenres = allGenres.filter { it.id in genreIds }
                if (matchedGenres.isNotEmpty()) {
                        rvDetailGenres.visibility = View.VISIBLE
                        rvDetailGenres.adapter = DetailGenreAdapter(
                                matchedGenres,
                                { genre ->
                                        val intent = Intent(this, ArchiveActivity::class.java)
                                        // A click opens the archive filtered by this genre id.
                                        intent.putExtra("EXTRA_GENRE_ID", genre.id)
                                        intent.putExtra("EXTRA_TITLE", "ژانر: ${genre.name}")
                                        startActivity(intent)
                                },
                                { view -> scrollToCenter(view) }
                        )
                }
        }
}
