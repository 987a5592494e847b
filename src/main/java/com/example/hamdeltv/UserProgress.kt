package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

data class UserProgress(
    @SerializedName("position") val position: Long = 0,
    @SerializedName("duration") val duration: Long = 0
)
