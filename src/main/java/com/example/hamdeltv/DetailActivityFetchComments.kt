/*
 * Loads a post's comments through the general API service.
 */
package com.example.hamdeltv

internal suspend fun DetailActivity.fetchComments(postId: Int): List<CommentModel> {
        val api = ApiClient.getService(this)
        return api.getComments(postId)
}
