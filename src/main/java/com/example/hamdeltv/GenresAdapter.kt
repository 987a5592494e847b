/*
 * Binds a fixed list of genres to focusable grid cells for remote-control navigation. Each cell
 * shows the genre's name and count and passes clicks to the caller's callback. While focused, a
 * cell grows slightly and gets a highlight background.
 */
package com.example.hamdeltv

import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class GenresAdapter(
    private val genres: List<GenreModel>,
    private val onClick: (GenreModel) -> Unit
) : RecyclerView.Adapter<GenresAdapter.GenreViewHolder>() {

    class GenreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtName: TextView = itemView.findViewById(R.id.txtGenreName)
        val txtCount: TextView = itemView.findViewById(R.id.txtGenreCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenreViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_genre, parent, false)
        return GenreViewHolder(view)
    }

    override fun onBindViewHolder(holder: GenreViewHolder, position: Int) {
        val genre = genres[position]
        holder.txtName.text = genre.name
        // Because count is nullable, a null count prints as "null" before the suffix, while a
        // genre built from a string shows 0.
        holder.txtCount.text = "${genre.count} عنوان"
        
        // Listeners are set again on every bind, so a recycled view always acts on the genre at
        // its current position.
        holder.itemView.setOnClickListener { onClick(genre) }
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                // Focus scales the cell to 1.05 over 150 ms, and blur scales it back to 1.0 over
                // the same time.
                view.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                view.setBackgroundResource(R.drawable.bg_badge_dub)
            } else {
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                // Resource id 0 clears the background that was set on focus.
                view.setBackgroundResource(0)
            }
        }
    }

    override fun getItemCount() = genres.size
}
