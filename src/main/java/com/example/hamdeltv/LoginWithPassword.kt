/*
 * Sends a password login request and passes the response to the activity on the main thread, or
 * sends any exception to showLoginError. resetLoginControls runs afterwards in both cases.
 */
package com.example.hamdeltv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loginWithPassword(user: String, pass: String, deviceId: String, fullDeviceName: String, activity: LoginActivity) {
    try {
        val request = LoginRequest(user, pass, deviceId, fullDeviceName)
        val service = ApiClient.getService(activity)
        val response = service.loginUser(request)

        // Completion touches the activity's views, so it switches to the main dispatcher.
        withContext(Dispatchers.Main) {
            activity.completeLogin(response, user)
        }

    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showLoginError(e, activity, user, pass)
        }
    } finally {
        withContext(Dispatchers.Main) {
            resetLoginControls(activity)
        }
    }
}
