package com.example.hamdeltv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class MusicTrackAdapter(
    private val tracks: List<MusicRow>,
    @Suppress("UNUSED_PARAMETER") posterUrl: String,
    private val onItemClick: (MusicRow, Int) -> Unit,
    private val onItemFocusChanged: (View) -> Unit
) : RecyclerView.Adapter<MusicTrackAdapter.TrackViewHolder>() {

    class TrackViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtTitle: TextView = itemView.findViewById(R.id.txtEpisodeTitle)
        val viewFill: View = itemView.findViewById(R.id.viewProgressFill)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false)
        return TrackViewHolder(view)
    }

    override fun onBindViewHolder(holder: TrackViewHolder, position: Int) {
        val track = tracks[position]
        holder.txtTitle.text = track.name ?: "آهنگ"
        holder.viewFill.visibility = View.GONE

        holder.itemView.setOnClickListener {
            // The caller's playlist holds only tracks with a link, so the index counts those; a
            // track without one gets the playlist size, which the caller treats as no link.
            val playableBefore = tracks.take(position).count { hasLink(it) }
            onItemClick(track, if (hasLink(track)) playableBefore else tracks.count { hasLink(it) })
        }

        // انیمیشن فوکوس
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start()
                view.elevation = 6f
                onItemFocusChanged(view)
            } else {
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                view.elevation = 2f
            }
        }
    }

    override fun getItemCount(): Int = tracks.size

    private fun hasLink(track: MusicRow): Boolean =
        !(track.onlineLink ?: track.downloadLinks?.firstOrNull()?.link).isNullOrBlank()
}
