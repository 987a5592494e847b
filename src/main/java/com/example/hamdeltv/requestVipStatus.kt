/*
 * Checks VIP status and sends the token with a "Bearer " prefix.
 */
package com.example.hamdeltv

suspend fun MainActivity.requestVipStatus(token: String): VipStatusResponse {
    return ApiClient.getService(this).checkVipStatus("Bearer $token")
}
