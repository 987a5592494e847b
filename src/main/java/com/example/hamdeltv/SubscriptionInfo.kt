/*
 * Gson maps the snake_case JSON keys to these fields, and absent keys keep the defaults null,
 * false and 0.
 */
package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

data class SubscriptionInfo(
    @SerializedName("plan_title") val planTitle: String? = null,
    @SerializedName("start_date") val startDate: String? = null,
    @SerializedName("expire_date") val expireDate: String? = null,
    @SerializedName("is_valid") val isValid: Boolean = false,
    @SerializedName("days_left") val daysLeft: Int = 0
)
