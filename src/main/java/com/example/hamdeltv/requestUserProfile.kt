/*
 * Fetches the user profile and sends the token with a "Bearer " prefix.
 */
package com.example.hamdeltv

suspend fun MainActivity.requestUserProfile(token: String): UserProfile {
    return ApiClient.getService(this).getUserProfile("Bearer $token")
}
