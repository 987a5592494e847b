package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

data class UserProfile(
    @SerializedName("active_device_count") val activeDeviceCount: Int? = null
)
