/*
 * Backs a RecyclerView of movie cards that mixes real items, skeleton placeholders (entries whose
 * id is -1) and an optional trailing "more" card. updateMovies diffs the incoming list against the
 * current one with DiffUtil, refills the shared movies list in place, then separately notifies the
 * more card's appearance or removal. getItemCount, getItemViewType and getItemId all derive their
 * answers from that one list and the showMoreEndCard flag, so they must agree at every moment.
 * Binding fills titles, badges, watch progress, click and focus handlers, and hands poster loading
 * to PosterLoader.
 */
package com.example.hamdeltv

import android.content.Intent
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections

/**
 * The movies list object given here is cleared and refilled by updateMovies, so the caller's list
 * changes along with the adapter.
 */
class MovieAdapter(
    private var movies: MutableList<MovieModel>,
    private val showMoreEndCard: Boolean = false,
    private val isGrid: Boolean = false,
    private val onMoreClick: (() -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private val globalPosterCache: MutableMap<String, String> = Collections.synchronizedMap(HashMap())
        private val fetchingIds: MutableSet<String> = Collections.synchronizedSet(HashSet())
        /**
         * View-type codes; onCreateViewHolder treats any code other than TYPE_ITEM and
         * TYPE_SKELETON as the more card.
         */
        const val TYPE_ITEM = 0
        const val TYPE_MORE = 1
        const val TYPE_SKELETON = 2
    }

    init {
        // Set in init because RecyclerView rejects changes to stable-id mode once observers are
        // registered; with it on, the ids from getItemId let RecyclerView keep matching views
        // across updates.
        setHasStableIds(true)
    }

    /**
     * Reports only the constructor flag; whether the card is really shown also depends on the list
     * contents, as getItemCount decides.
     */
    fun getHasMoreCard(): Boolean {
        return showMoreEndCard
    }

    /**
     * Runs the diff on the calling thread before touching the list, because the callback reads the
     * old entries from movies while comparing.
     */
    fun updateMovies(newMovies: List<MovieModel>) {
        val diffCallback = object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = movies.size
            override fun getNewListSize(): Int = newMovies.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // An id of -1 marks a skeleton placeholder.
                val oldId = movies[oldItemPosition].id
                val newId = newMovies[newItemPosition].id
                
                if (oldId == -1 && newId == -1) return true
                return oldId == newId
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Relies on MovieModel's equals, so any changed field counts as a content change
                // and triggers a rebind.
                return movies[oldItemPosition] == newMovies[newItemPosition]
            }
        }

        val diffResult = DiffUtil.calculateDiff(diffCallback)
        // The diff covers movies only, so the More card's coming or going is notified below.
        val hadMoreCard = itemCount > movies.size
        
        // hadMoreCard must be read before this point, since itemCount is computed from movies and
        // changes as soon as the list is refilled.
        movies.clear()
        movies.addAll(newMovies)
        
        diffResult.dispatchUpdatesTo(this)
        // Example: three skeletons with showMoreEndCard give itemCount 3 and no card; after five
        // real movies arrive itemCount is 6, so the card is inserted at position 5.
        val hasMoreCard = itemCount > movies.size
        if (hadMoreCard && !hasMoreCard) notifyItemRemoved(movies.size)
        if (!hadMoreCard && hasMoreCard) notifyItemInserted(movies.size)
    }

    override fun getItemId(position: Int): Long {
        // The more card always gets the fixed id -2.
        if (getItemViewType(position) == TYPE_MORE) return -2L
        
        val movie = movies.getOrNull(position)
        // A position past the list end has no movie and falls back to the position itself.
        val id = movie?.id?.toLong() ?: position.toLong()
        // Skeletons get -3 minus their position, so position 0 gives -3 and position 1 gives -4:
        // distinct from each other and from the card's -2.
        return if (id == -1L) -3L - position else id
    }

    override fun getItemCount(): Int {
        // The card is counted only when the flag is set, the list is non-empty and its first entry
        // is real; ten skeletons give 10 items, ten real movies give 11.
        return if (showMoreEndCard && movies.isNotEmpty() && movies[0].id != -1) {
            movies.size + 1
        } else {
            movies.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // Checked first so the card's position, equal to movies.size, never reaches the list
            // lookup below.
            showMoreEndCard && position == movies.size -> TYPE_MORE
            movies[position].id == -1 -> TYPE_SKELETON
            else -> TYPE_ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when {
            viewType != TYPE_ITEM && viewType != TYPE_SKELETON -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_view_more, parent, false)
                MoreViewHolder(view)
            }
            viewType == TYPE_SKELETON -> {
                val layoutRes = if (isGrid) R.layout.item_movie else R.layout.item_movie
                val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
                // Placeholders are made focusable so focus can land on them and play the focus
                // animation set in onBindViewHolder.
                view.isFocusable = true
                view.isFocusableInTouchMode = true
                SkeletonViewHolder(view)
            }
            else -> {
                val layoutRes = if (isGrid) R.layout.item_movie else R.layout.item_movie
                val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
                MovieViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every view is reset here because holders are recycled; the click listener is cleared so
        // a placeholder never opens a movie.
        if (holder is SkeletonViewHolder) {
            holder.imgPoster.setImageResource(R.drawable.placeholder_movie)
            holder.imgPoster.alpha = 0.5f
            holder.txtTitle.text = "..."
            holder.txtTitle.alpha = 0.5f
            holder.txtBadge.visibility = View.GONE
            holder.badgeImdb.visibility = View.GONE
            holder.progressItem.visibility = View.GONE
            holder.itemView.setOnClickListener(null)
            holder.itemView.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                    v.elevation = 4f
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    v.elevation = 0f
                }
            }
            return
        }

        if (holder is MovieViewHolder) {
            val movie = movies[position]
            holder.imgPoster.alpha = 1.0f
            holder.txtTitle.alpha = 1.0f
            // A null title becomes an empty string; fromHtml turns markup and entities into plain
            // text, using the flagged overload on API 24 and later and the deprecated one before
            // that.
            val rawTitle = movie.title?.rendered ?: ""
            val title = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                android.text.Html.fromHtml(rawTitle, android.text.Html.FROM_HTML_MODE_LEGACY).toString()
            } else {
                @Suppress("DEPRECATION")
                android.text.Html.fromHtml(rawTitle).toString()
            }
            holder.txtTitle.text = title

            // Comparing with true turns a null acf or a null flag into false.
            val isDub = movie.acf?.isDuble == true
            val isSub = movie.acf?.isSubtitle == true
            val isSerial = movie.acf?.isSerial == true

            // 1. منطق نمایش نشان موزیک
            if (movie.acf?.isMusic == true) {
                // Music entries hide all three overlays, skipping the badge, rating and progress
                // logic below.
                holder.txtBadge.visibility = View.GONE
                holder.badgeImdb.visibility = View.GONE
                holder.progressItem.visibility = View.GONE
            } else {
                // 2. نمایش نشان‌های دوبله/زیرنویس
                when {
                    // Dubbing is tested first, so an entry flagged as both dubbed and subtitled
                    // shows only the dubbing badge.
                    isDub -> {
                        holder.txtBadge.visibility = View.VISIBLE
                        holder.txtBadge.text = "دوبله"
                        holder.txtBadge.setBackgroundResource(R.drawable.bg_badge_dub)
                    }
                    isSub -> {
                        holder.txtBadge.visibility = View.VISIBLE
                        holder.txtBadge.text = "زیرنویس"
                        holder.txtBadge.setBackgroundResource(R.drawable.bg_badge_subtitle)
                    }
                    else -> holder.txtBadge.visibility = View.GONE
                }

                // 3. منطق نشان IMDB
                val imdbScore = movie.acf?.imdbRating
                // A null or empty rating hides the badge entirely.
                if (!imdbScore.isNullOrEmpty()) {
                    holder.badgeImdb.visibility = View.VISIBLE
                    holder.txtImdbScore.text = imdbScore
                } else {
                    holder.badgeImdb.visibility = View.GONE
                }

                // 4. تعیین وضعیت تماشا
                var playPos = 0L
                var duration = 0L

                // userProgress is used only when its duration is positive; otherwise the first
                // watchHistoryList entry supplies position and duration, and with neither both
                // stay 0.
                if (movie.userProgress != null && movie.userProgress.duration > 0) {
                    playPos = movie.userProgress.position
                    duration = movie.userProgress.duration
                } else if (!movie.watchHistoryList.isNullOrEmpty()) {
                    val item = movie.watchHistoryList!![0]
                    playPos = item.position
                    duration = item.duration
                }

                if (duration > 0) {
                    // Serials get a watching badge instead of the bar, replacing any dubbing or
                    // subtitle badge set above.
                    if (isSerial) {
                        holder.progressItem.visibility = View.GONE
                        holder.txtBadge.visibility = View.VISIBLE
                        holder.txtBadge.text = "در حال تماشا"
                        holder.txtBadge.setBackgroundResource(R.drawable.bg_badge_watching)
                    } else {
                        holder.progressItem.visibility = View.VISIBLE
                        // Computed as a double then truncated: position 1800 of 3600 gives 50, and
                        // 999 of 1000 gives 99.
                        holder.progressItem.progress = ((playPos.toDouble() / duration) * 100).toInt()
                    }
                } else {
                    holder.progressItem.visibility = View.GONE
                }
            }

            // --- Poster Loading Logic ---
            val posterId = "${movie.id}_${movie.modified ?: ""}"
            val realUrl = movie.safePoster
            holder.imgPoster.tag = realUrl
            if (realUrl.isNotEmpty()) {
                loadPoster(holder, realUrl, posterId)
            } else {
                // With no URL only the placeholder drawable is loaded.
                PosterLoader.load(holder.imgPoster, null, R.drawable.placeholder_movie)
            }

            // The listener captures this bind's movie and decoded title, and is replaced on every
            // bind, so a recycled holder opens the movie it now shows.
            holder.itemView.setOnClickListener {
                val intent = Intent(holder.itemView.context, DetailActivity::class.java).apply {
                    putExtra("EXTRA_ID", movie.id)
                    putExtra("EXTRA_TITLE", title)
                }
                holder.itemView.context.startActivity(intent)
            }

            // Focus enlarges the card to 1.1, lifts its elevation and selects the title; losing
            // focus returns scale and resting elevation of 2.
            holder.itemView.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start()
                    v.elevation = 8f
                    holder.txtTitle.isSelected = true
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    v.elevation = 2f
                    holder.txtTitle.isSelected = false
                }
            }
            return
        }

        if (holder is MoreViewHolder) {
            // When onMoreClick is null the click does nothing.
            holder.itemView.setOnClickListener { onMoreClick?.invoke() }
            holder.itemView.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) v.animate().scaleX(1.1f).scaleY(1.1f).start()
                else v.animate().scaleX(1.0f).scaleY(1.0f).start()
            }
        }
    }

    /**
     * Requests a fixed 300 by 450 size and passes the signature so PosterLoader can tell poster
     * versions apart.
     */
    private fun loadPoster(holder: MovieViewHolder, url: String, posterId: String) {
        // استفاده از Util مرکزی برای بارگذاری پوستر
        PosterLoader.load(
            imageView = holder.imgPoster,
            url = url,
            placeholder = R.drawable.placeholder_movie,
            signature = posterId,
            overrideWidth = 300,
            overrideHeight = 450
        )
    }

    private fun fetchAndLoadPoster(holder: MovieViewHolder, posterId: String, modified: String) { }

    /**
     * Views are looked up once when the holder is created, so binding only sets values.
     */
    class MovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgPoster: ImageView = itemView.findViewById(R.id.imgPoster)
        val txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
        val txtBadge: TextView = itemView.findViewById(R.id.txtBadge)
        val badgeImdb: View = itemView.findViewById(R.id.badgeImdb)
        val txtImdbScore: TextView = itemView.findViewById(R.id.txtImdbScore)
        val progressItem: ProgressBar = itemView.findViewById(R.id.progressItem)
    }

    /**
     * Has no score view, since a placeholder only ever hides the rating badge.
     */
    class SkeletonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgPoster: ImageView = itemView.findViewById(R.id.imgPoster)
        val txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
        val txtBadge: TextView = itemView.findViewById(R.id.txtBadge)
        val badgeImdb: View = itemView.findViewById(R.id.badgeImdb)
        val progressItem: ProgressBar = itemView.findViewById(R.id.progressItem)
    }

    class MoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
