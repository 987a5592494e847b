package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

/**
 * The name falls back from deviceName to deviceId to a fixed label, so it is never null.
 */
data class DeviceItem(
    @SerializedName("id") val id: Int,

    @SerializedName("device_id") val deviceId: String? = null,
    @SerializedName("device_name") val deviceName: String? = null,
    @SerializedName("device_type") val deviceType: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
) {
    // گترهای کمکی برای استفاده در کد
    val name: String
        get() = deviceName ?: deviceId ?: "دستگاه"

    /**
     * A missing device_type counts as a TV device.
     */
    val type: String
        get() = deviceType ?: "tv"

    val desc: String?
        get() = updatedAt

    // برای این که بدانیم این دستگاه در حال حاضر استفاده می‌شود یا نه
    val current: Boolean
        get() = false
}
