package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

/**
 * days_remaining may arrive as a number or a string, so it is kept untyped.
 */
data class VipStatusResponse(
    @SerializedName("is_vip") val isVip: Boolean = false,
    @SerializedName("days_remaining") val daysRemaining: Any? = null
)
