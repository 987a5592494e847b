/*
 * Binds a fixed GenreModel list to text items, giving each a click callback with its genre and a
 * focus listener that animates the view and passes it to onGenreFocus.
 */
package com.example.hamdeltv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class DetailGenreAdapter(
    private val genres: List<GenreModel>,
    private val onGenreClick: (GenreModel) -> Unit,
    private val onGenreFocus: (View) -> Unit
) : RecyclerView.Adapter<DetailGenreAdapter.GenreViewHolder>() {

    class GenreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtName: TextView = itemView.findViewById(R.id.txtGenreName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenreViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_detail_genre, parent, false)
        return GenreViewHolder(view)
    }

    /**
     * Listeners are reset on each bind, so a recycled holder reports the item now at its position.
     */
    override fun onBindViewHolder(holder: GenreViewHolder, position: Int) {
        val item = genres[position]
        holder.txtName.text = item.name

        // تنظیم کلیک
        holder.txtName.setOnClickListener { onGenreClick(item) }

        // تنظیم فوکوس (انیمیشن)
        holder.txtName.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // Gaining focus grows the view to 110% in 150 ms and lifts it. Losing focus
                // restores 100% and zero elevation, and only gaining focus calls onGenreFocus.
                v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start()
                v.elevation = 4f // بلند شدن سایه
                onGenreFocus(v) // خبر دادن به اکتیویتی
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                v.elevation = 0f
            }
        }
    }

    override fun getItemCount(): Int = genres.size
}
