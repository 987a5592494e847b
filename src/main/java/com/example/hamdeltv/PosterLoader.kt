/*
 * Loads poster images into ImageViews through Glide with shared cache, timeout, placeholder and
 * optional sizing settings. load stores the URL in the view's tag and starts a request from build,
 * which attaches a RetryListener. When that request fails and isFirstResource is true, the
 * listener posts one retry built without a listener, so no further retries follow. The retry runs
 * only while the tag still holds the same URL. A null or empty URL clears the tag and any pending
 * request and shows the placeholder.
 */
package com.example.hamdeltv

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey

object PosterLoader {

    /**
     * Given to Glide's timeout in milliseconds, so each attempt waits up to twenty seconds.
     */
    private const val TIMEOUT_MS = 20_000

    fun load(
        imageView: ImageView,
        url: String?,
        placeholder: Int = R.drawable.placeholder_movie,
        signature: String? = null,
        options: RequestOptions? = null,
        overrideWidth: Int = 0,
        overrideHeight: Int = 0,
        crossFade: Boolean = false
    ) {
        if (url.isNullOrEmpty()) {
            // A recycled view may still have a load or a retry pending for its last item; both
            // are dropped, so neither can replace the placeholder later.
            imageView.tag = null
            Glide.with(imageView.context.applicationContext).clear(imageView)
            imageView.setImageResource(placeholder)
            return
        }
        // Guardar URL no tag → permite verificar no retry se recycling ocorreu
        imageView.tag = url

        // Any exception from building or starting the request is caught and ignored, so load never
        // throws to its caller.
        try {
            build(imageView, url, placeholder, signature, options, overrideWidth, overrideHeight, crossFade, true)
                .into(imageView)
        } catch (e: Exception) {
            // ignorar silenciosamente
        }
    }

    private fun build(
        imageView: ImageView,
        url: String,
        placeholder: Int,
        signature: String?,
        options: RequestOptions?,
        overrideWidth: Int,
        overrideHeight: Int,
        crossFade: Boolean,
        withRetryListener: Boolean
    ): RequestBuilder<Drawable> {
        val ctx = imageView.context
        // The first attempt uses the view's context and the retry uses the application context, so
        // the retry is tied to the application's lifecycle rather than the screen's.
        var req = Glide.with(if (withRetryListener) ctx else ctx.applicationContext)
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .timeout(TIMEOUT_MS)
            .placeholder(placeholder)
            .error(placeholder)

        if (!signature.isNullOrEmpty()) req = req.signature(ObjectKey(signature))
        // The size is overridden only when both values are positive; 300 by 0 keeps Glide's own
        // sizing.
        if (overrideWidth > 0 && overrideHeight > 0) req = req.override(overrideWidth, overrideHeight)
        // Applied after the defaults above, so any settings in options replace them, such as its
        // own placeholder.
        if (options != null) req = req.apply(options)
        if (crossFade) req = req.transition(DrawableTransitionOptions.withCrossFade())
        if (withRetryListener) {
            req = req.listener(
                RetryListener(url, imageView, placeholder, signature, options, overrideWidth, overrideHeight, crossFade)
            )
        }
        return req
    }

    private class RetryListener(
        private val url: String,
        private val imageView: ImageView,
        private val placeholder: Int,
        private val signature: String?,
        private val options: RequestOptions?,
        private val overrideWidth: Int,
        private val overrideHeight: Int,
        private val crossFade: Boolean
    ) : RequestListener<Drawable> {

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            if (isFirstResource) {
                // post() garante execução na main thread sem bloquear nada
                imageView.post {
                    // load sets the tag to the new URL or to null, so a mismatch means the view
                    // now belongs to another item.
                    if (imageView.tag != url) return@post  // recycled — abortar
                    try {
                        build(
                            imageView, url, placeholder, signature, options,
                            overrideWidth, overrideHeight, crossFade,
                            withRetryListener = false
                        ).into(imageView)
                    } catch (ignored: Exception) {
                    }
                }
            }
            // Returning false lets Glide show the error drawable, the placeholder, while the retry
            // is pending.
            return false
        }

        /**
         * Returning false leaves Glide to set the loaded drawable on the target itself.
         */
        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean = false
    }
}
