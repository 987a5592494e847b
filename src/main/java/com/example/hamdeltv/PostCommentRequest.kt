package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

data class PostCommentRequest(
    @SerializedName("post_id") val postId: Int,
    @SerializedName("content") val content: String
)
