/*
 * Binds a list of movies to slider cards. Each bind turns the HTML title into plain text and loads
 * the poster through PosterLoader with a key built from id and modified time. A click opens
 * DetailActivity with the movie id and cleaned title, and the card grows while it has focus.
 */
package com.example.hamdeltv

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SliderAdapter(private val movies: List<MovieModel>) : RecyclerView.Adapter<SliderAdapter.SliderViewHolder>() {

    class SliderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgPoster: ImageView = itemView.findViewById(R.id.imgSliderPoster)
        val txtTitle: TextView = itemView.findViewById(R.id.txtSliderTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SliderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_slider, parent, false)
        return SliderViewHolder(view)
    }

    override fun onBindViewHolder(holder: SliderViewHolder, position: Int) {
        val movie = movies[position]
        val rawTitle = movie.title?.rendered ?: ""
        // fromHtml strips tags and decodes entities; the overload taking a flag exists only from
        // API 24, so older devices use the deprecated one.
        val cleanTitle = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(rawTitle, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            @Suppress("DEPRECATION") Html.fromHtml(rawTitle).toString()
        }
        holder.txtTitle.text = cleanTitle

        // The key changes whenever modified changes, so the image loader can tell an edited poster
        // apart; id 42 with no modified gives 42_.
        val uniqueSignature = "${movie.id}_${movie.modified ?: ""}"

        val imageUrl = movie.safePoster
        // Clearing first keeps a recycled card from showing the previous movie's poster while the
        // new one loads.
        holder.imgPoster.setImageDrawable(null)

        if (imageUrl.isNotEmpty()) {
            loadImage(holder, imageUrl, uniqueSignature)
        } else {
            PosterLoader.load(holder.imgPoster, null, R.drawable.placeholder_slider)
        }

        holder.itemView.setOnClickListener {
            val context = holder.itemView.context
            val intent = Intent(context, DetailActivity::class.java)
            intent.putExtra("EXTRA_ID", movie.id)
            intent.putExtra("EXTRA_TITLE", cleanTitle)
            context.startActivity(intent)
        }

        // Focused cards grow to 105% and rise to elevation 10; losing focus restores scale 1 and
        // elevation 4 over the same 150 ms.
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150)
                view.elevation = 10f
            } else {
                view.animate().scaleX(1f).scaleY(1f).setDuration(150)
                view.elevation = 4f
            }
        }
    }

    private fun loadImage(holder: SliderViewHolder, url: String?, signatureKey: String) {
        if (url.isNullOrEmpty()) return
        try {
            // Skips loading when the hosting Activity is already destroyed, since its views will
            // not be shown again.
            if (holder.itemView.context is Activity && (holder.itemView.context as Activity).isDestroyed) return
            PosterLoader.load(holder.imgPoster, url, R.drawable.placeholder_slider, signatureKey)
        } catch (e: Exception) { }
    }

    override fun getItemCount(): Int = movies.size

    private fun fetchImageAndLoad(holder: SliderViewHolder, mediaId: String, signatureKey: String) {
    }
}
