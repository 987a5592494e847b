package com.example.hamdeltv

import android.view.View
import android.widget.TextView

internal fun DetailActivity.showFetchError(txtTitle: TextView, txtDesc: TextView) {
        // Shimmer is hidden and content shown so the error text is visible.
        shimmerDetail.visibility = View.GONE
        layoutDetailContent.visibility = View.VISIBLE

        // The button must stay alive so the user can retry.
        // Only touched when it has been initialized.
        val retryButton = try {
                btnPlay
        } catch (e: UninitializedPropertyAccessException) {
                null
        }
        retryButton?.let { btn ->
                btn.visibility = View.VISIBLE
                btn.isEnabled = true
                txtPlayText.text = "تلاش دوباره"
                // Retry reruns the whole detail fetch, not just the failed call.
                btn.setOnClickListener { fetchMovieDetails() }
        }

        txtTitle.text = "خطا در دریافت اطلاعات"
        txtDesc.text = "ارتباط با سرور برقرار نشد. اینترنت دستگاه را بررسی کنید و دکمهٔ «تلاش دوباره» را بزنید."
}
