/*
 * A Gson-mapped reply that may carry status and message text, access and refresh tokens, a mobile
 * number, an auto-login flag, a count and a user summary; keys a reply lacks stay null or keep
 * their defaults.
 */
package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

data class SimpleResponse(
    @SerializedName("status") val status: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("action") val action: String? = null,
    @SerializedName("count") val count: Int? = 0,
    @SerializedName("access") val access: String? = null,
    @SerializedName("refresh") val refresh: String? = null,
    @SerializedName("mobile") val mobile: String? = null,
    @SerializedName("auto_login") val autoLogin: Boolean? = false,
    @SerializedName("user") val user: UserProfileSummary? = null
)
