/*
 * Binds actor models to item_actor rows, showing each name and a circle-cropped image and passing
 * the clicked model and its row view to onClick. Each bind clears the old image and chooses an
 * image path by the stored value. A focused row grows to 1.1 scale and is scrolled to the middle
 * of its nearest NestedScrollView ancestor.
 */
package com.example.hamdeltv

import android.app.Activity
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.RequestOptions

class ActorsAdapter(
    private val actors: List<ActorModel>,
    private val onClick: (ActorModel, View) -> Unit
) : RecyclerView.Adapter<ActorsAdapter.ActorViewHolder>() {

    class ActorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgPhoto: ImageView = itemView.findViewById(R.id.imgActor)
        val txtName: TextView = itemView.findViewById(R.id.txtActorName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActorViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_actor, parent, false)
        return ActorViewHolder(view)
    }

    override fun onBindViewHolder(holder: ActorViewHolder, position: Int) {
        val item = actors[position]
        // A null name falls back to a fixed text.
        holder.txtName.text = item.name ?: "نامشخص"
        
        val rawImage = item.safeImage
        
        // پاک کردن عکس قبلی برای جلوگیری از دیده شدن عکس عوض شده
        holder.imgPhoto.setImageDrawable(null) 

        // Every non-empty value is passed on as an image source; only an empty one goes straight
        // to the local profile drawable.
        if (rawImage.isNotEmpty()) {
            if (rawImage.startsWith("http")) {
                loadImage(holder, rawImage)
            } else {
                fetchAndLoadActorImage(holder, rawImage)
            }
        } else {
            // اگر اصلاً عکسی نبود، مستقیم لوکال رو نشون بده
            PosterLoader.load(holder.imgPhoto, null, R.drawable.ic_profile)
        }

        // Listeners are set again on every bind, so a recycled row reports the item it now shows.
        holder.itemView.setOnClickListener {
            onClick(item, holder.itemView)
        }

        // Both animations last 200 ms, and the row returns to 1.0 when focus leaves.
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).start()
                scrollToCenter(view)
            } else {
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start()
            }
        }
    }

    /**
     * Does no lookup of its own, so non-http values reach PosterLoader unchanged, just as URLs do.
     */
    private fun fetchAndLoadActorImage(holder: ActorViewHolder, mediaId: String) {
        loadImage(holder, mediaId)
    }

    private fun loadImage(holder: ActorViewHolder, url: String) {
        try {
            // اگر Activity از بین رفته بود، بارگذاری نکن
            val context = holder.itemView.context
            // Only an Activity context can be checked; a destroyed Activity skips the load, and
            // any exception while loading is swallowed so binding continues.
            if (context is Activity) {
                if (context.isDestroyed) return
            }
            
            PosterLoader.load(
                imageView = holder.imgPhoto,
                url = url,
                placeholder = R.drawable.ic_profile,
                options = RequestOptions.circleCropTransform()
            )
        } catch (e: Exception) {
            // Ignore UI errors
        }
    }

    override fun getItemCount(): Int = actors.size

    private fun scrollToCenter(view: View) {
        var parent = view.parent
        while (parent != null) {
            if (parent is NestedScrollView) {
                val rect = Rect()
                view.getDrawingRect(rect)
                parent.offsetDescendantRectToMyCoords(view, rect)
                // Centres the view in the viewport: with a top of 900, a height of 200 and a
                // scroll view 1000 tall, scrollY = 900 - 500 + 100 = 500.
                val scrollY = rect.top - (parent.height / 2) + (view.height / 2)
                parent.smoothScrollTo(0, scrollY)
                // Stops at the closest NestedScrollView; with no such ancestor, nothing scrolls.
                break
            }
            parent = parent.parent
        }
    }
}
