/*
 * Re-runs loadComments for this activity's current movieId.
 */
package com.example.hamdeltv

internal fun DetailActivity.reloadComments() {
        loadComments(movieId)
}
