package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("token") val token: String? = null,
    @SerializedName("user_display_name") val userDisplayName: String? = null,
    @SerializedName("user_nicename") val userNicename: String? = null,
    @SerializedName("user_email") val userEmail: String? = null,
    @SerializedName("refresh") val refresh: String? = null
)
