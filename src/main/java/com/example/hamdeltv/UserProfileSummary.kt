package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

data class UserProfileSummary(
    @SerializedName("username") val username: String? = null
)
