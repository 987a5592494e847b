/*
 * Binds a list of episodes to clickable RecyclerView rows, showing each title and a watch-progress
 * bar sized from history saved under the episode id or, failing that, its link. Clicking a row
 * starts PlayerActivity with the episode's link, id, title and poster, plus parallel lists of
 * every episode's link, title and id, so the player receives the whole season. Gaining focus
 * scales the row up and scrolls the nearest enclosing NestedScrollView to center it.
 */
package com.example.hamdeltv

import android.content.Intent
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList

/**
 * allEpisodeUrls goes to the player unchanged, while titles and ids are built from episodes, so
 * their positions line up only if the caller keeps both lists in the same order.
 */
class EpisodeAdapter(
    private val episodes: List<EpisodeModel>,
    private val seriesId: Int,
    private val posterUrl: String?,
    private val allEpisodeUrls: ArrayList<String>,
    private val seasonName: String
) : RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder>() {

    class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtTitle: TextView = itemView.findViewById(R.id.txtEpisodeTitle)
        val viewFill: View = itemView.findViewById(R.id.viewProgressFill)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false)
        return EpisodeViewHolder(view)
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        val ep = episodes[position]
        holder.txtTitle.text = ep.displayTitle(position + 1)

        val context = holder.itemView.context
        val historyManager = HistoryManager(context)

        val safeLink = ep.safeLink
        val epId = ep.id
        val idStr = epId?.toString()

        // مدیریت تاریخچه
        var savedPosition = 0L
        var savedDuration = 0L

        // An id of 0 counts as missing, matching the model's default.
        if (idStr != null && epId != 0) {
            savedPosition = historyManager.getSavedPosition(idStr)
            savedDuration = historyManager.getDuration(idStr)
        }

        // A zero position from the id lookup falls back to history stored under the link; a row
        // with neither shows no bar.
        if (savedPosition == 0L && safeLink.isNotEmpty()) {
            savedPosition = historyManager.getSavedPosition(safeLink)
            savedDuration = historyManager.getDuration(safeLink)
        }

        if (savedPosition > 0 && savedDuration > 0) {
            holder.viewFill.visibility = View.VISIBLE
            // Example: 30000 of 120000 gives 25 percent; at density 2 the 140dp maximum is 280px,
            // so the fill is 70px wide. Positions past the duration are capped at 100.
            val percent = ((savedPosition.toFloat() / savedDuration.toFloat()) * 100).toInt()
            val safePercent = percent.coerceAtMost(100)

            val maxWidthDp = 140
            val scale = context.resources.displayMetrics.density
            val maxWidthPx = (maxWidthDp * scale).toInt()
            val targetWidth = (maxWidthPx * safePercent) / 100

            val params = holder.viewFill.layoutParams
            params.width = targetWidth
            holder.viewFill.layoutParams = params
        } else {
            holder.viewFill.visibility = View.GONE
        }

        holder.itemView.setOnClickListener {
            if (safeLink.isEmpty()) {
                Toast.makeText(context, "لینک این قسمت موجود نیست", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val intent = Intent(context, PlayerActivity::class.java)
            intent.putExtra("VIDEO_URL", safeLink)

            // Episodes without a usable id are sent under the series id.
            val finalId = if (epId != null && epId != 0) epId else seriesId
            intent.putExtra("VIDEO_ID", finalId)
            intent.putExtra("EXTRA_SERIES_ID", seriesId)

            intent.putExtra("EXTRA_TITLE", "$seasonName - ${ep.displayTitle(position + 1)}")
            intent.putExtra("EXTRA_POSTER", posterUrl)

            // The row position doubles as the index into the lists that follow.
            intent.putExtra("VIDEO_INDEX", position)
            intent.putStringArrayListExtra("VIDEO_PLAYLIST", allEpisodeUrls)
            intent.putStringArrayListExtra(
                "VIDEO_TITLES",
                episodes.mapIndexed { i, e -> e.displayTitle(i + 1) }.toCollection(ArrayList())
            )
            // Missing ids become 0, so every episode keeps its index in this list.
            intent.putIntegerArrayListExtra("VIDEO_IDS", episodes.map { it.id ?: 0 }.toCollection(ArrayList()))

            context.startActivity(intent)
        }

        // انیمیشن فوکوس
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start()
                view.elevation = 6f
                scrollToCenter(view)
            } else {
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                view.elevation = 2f
            }
        }
    }

    override fun getItemCount(): Int = episodes.size

    private fun scrollToCenter(view: View) {
        try {
            // Walks up the ancestors to the first NestedScrollView; if there is none, nothing
            // scrolls.
            var parent = view.parent
            while (parent != null) {
                if (parent is NestedScrollView) {
                    val rect = Rect()
                    view.getDrawingRect(rect)
                    parent.offsetDescendantRectToMyCoords(view, rect)
                    // Maps the row into scroll-view coordinates and aims its center at the
                    // viewport center: top 800, viewport 600 and row 100 give 550.
                    val scrollY = rect.top - (parent.height / 2) + (view.height / 2)
                    parent.smoothScrollTo(0, scrollY)
                    break
                }
                parent = parent.parent
            }
        } catch (e: Exception) {}
    }
}
