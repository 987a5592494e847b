/*
 * Renders a movie's HTML title and story into two TextViews, then passes the plain title and
 * poster URL to setupPlayLogic.
 */
package com.example.hamdeltv

import android.os.Build
import android.text.Html
import android.widget.TextView

internal fun DetailActivity.applyMovieDetailText(
    movie: MovieModel,
    txtTitle: TextView,
    txtDesc: TextView,
    finalPosterUrl: String
) {
    // The title is flattened to a plain String, so markup never reaches setupPlayLogic.
    val cleanTitle = movie.title?.rendered.orEmpty().let { raw ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(raw, Html.FROM_HTML_MODE_LEGACY).toString()
        else @Suppress("DEPRECATION") Html.fromHtml(raw).toString()
    }
    txtTitle.text = cleanTitle

    // An acf story takes priority over rendered content, which falls back to empty.
    val storyRaw = movie.acf?.story ?: movie.content?.rendered.orEmpty()
    txtDesc.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(storyRaw, Html.FROM_HTML_MODE_LEGACY)
    else @Suppress("DEPRECATION") Html.fromHtml(storyRaw)

    setupPlayLogic(movie, cleanTitle, finalPosterUrl)
}
