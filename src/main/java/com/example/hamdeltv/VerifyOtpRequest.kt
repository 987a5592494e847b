package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

data class VerifyOtpRequest(
    @SerializedName("mobile") val mobile: String,
    @SerializedName("code") val code: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_name") val deviceName: String
)
