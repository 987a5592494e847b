package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

data class SendOtpRequest(
    @SerializedName("mobile") val mobile: String
)
