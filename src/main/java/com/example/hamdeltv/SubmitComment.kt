/*
 * Posts a comment for postId on the IO dispatcher, then shows a confirmation toast and dismisses
 * the dialog; any exception instead shows an error toast and leaves the dialog open.
 */
package com.example.hamdeltv

import android.app.Dialog
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitComment(activity: DetailActivity, postId: Int, content: String, dialog: Dialog) {
    try {
        // A null token still yields a header, with nothing after "Bearer ".
        val authHeader = "Bearer ${activity.session.getToken() ?: ""}"
        // استفاده از کلاس PostCommentRequest
        val requestBody = PostCommentRequest(postId, content)

        withContext(Dispatchers.IO) {
            val api = ApiClient.getService(activity)
            api.sendComment(authHeader, requestBody)
        }

        Toast.makeText(activity, "نظر شما ثبت شد و پس از تایید نمایش داده می‌شود", Toast.LENGTH_LONG).show()
        dialog.dismiss()
    } catch (e: Exception) {
        Toast.makeText(activity, "خطا در ارسال نظر", Toast.LENGTH_SHORT).show()
    }
}
