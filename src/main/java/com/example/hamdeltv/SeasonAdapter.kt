/*
 * Shows one row per season, each holding a horizontal list of that season's episodes.
 * onBindViewHolder picks a label for the row, then builds a fresh EpisodeAdapter and layout
 * manager from the season's episodes, passing along the series id, poster URL, every episode's
 * safeLink and the same label. A null seasons list gives zero rows, and getOrNull makes a bind for
 * a missing position return early.
 */
package com.example.hamdeltv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SeasonAdapter(
    private val seasons: List<SeasonModel>?,
    private val seriesId: Int,
    private val posterUrl: String?
) : RecyclerView.Adapter<SeasonAdapter.SeasonViewHolder>() {

    class SeasonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtSeasonName: TextView = itemView.findViewById(R.id.txtSeasonName)
        val rvEpisodes: RecyclerView = itemView.findViewById(R.id.rvEpisodes)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeasonViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_season, parent, false)
        return SeasonViewHolder(view)
    }

    override fun onBindViewHolder(holder: SeasonViewHolder, position: Int) {
        val season = seasons?.getOrNull(position) ?: return
        // When seasonName is null, the label falls back to the position counted from one, so
        // position 0 gets the prefix followed by 1; a blank name trims to an empty label instead
        // of falling back.
        val seasonNameStr = season.seasonName?.trim() ?: "فصل ${position + 1}"
        holder.txtSeasonName.text = seasonNameStr

        if (!season.episodes.isNullOrEmpty()) {
            holder.rvEpisodes.visibility = View.VISIBLE
            val episodeAdapter = EpisodeAdapter(
                episodes = season.episodes,
                seriesId = seriesId,
                posterUrl = posterUrl,
                allEpisodeUrls = season.episodes.mapTo(ArrayList()) { it.safeLink },
                seasonName = seasonNameStr
            )
            holder.rvEpisodes.layoutManager = LinearLayoutManager(holder.itemView.context, LinearLayoutManager.HORIZONTAL, false)
            holder.rvEpisodes.adapter = episodeAdapter
        } else {
            // Rows are recycled, so hiding the list here stops a season with no episodes from
            // showing the previous season's episodes.
            holder.rvEpisodes.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int = seasons?.size ?: 0
}
