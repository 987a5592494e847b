package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

// --- مدل‌های داده ---
data class ManageDeviceRequest(
    @SerializedName("mobile") val mobile: String? = null,
    @SerializedName("username") val username: String? = null,
    @SerializedName("password") val password: String? = null,
    @SerializedName("device_id") val currentDeviceId: String? = null
)
