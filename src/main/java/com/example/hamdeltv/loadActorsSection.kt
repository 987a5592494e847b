/*
 * Fills the actors row: fetches up to 20 actors on the IO dispatcher, then shows them or hides the
 * section.
 */
package com.example.hamdeltv

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DetailActivity.loadActorsSection(
    movie: MovieModel,
    api: ApiService
) {
    val actorIds = movie.safeActors
    if (actorIds.isEmpty()) return

    // Only the first 20 ids are sent, comma-joined, so [3, 7] becomes "3,7".
    val idsStr = actorIds.take(20).joinToString(",")
    val actors = withContext(Dispatchers.IO) {
        fetchActorsSafely(api, idsStr)
    }

    if (actors.isNotEmpty()) {
        layoutActors.visibility = View.VISIBLE
        rvActors.visibility = View.VISIBLE
        // Stores the clicked view before opening that actor's archive overlay.
        rvActors.adapter = ActorsAdapter(actors) { actor, view ->
            lastClickedActorView = view
            openActorArchiveInOverlay(actor)
        }
    } else {
        layoutActors.visibility = View.GONE
    }
}
