/*
 * Sends an OTP verification request, then switches to the main thread. On success it stores the
 * returned session and opens the main screen; any exception goes to onOtpVerifyError. A response
 * without a token re-enables the verify button and shows a toast instead of navigating.
 */
package com.example.hamdeltv

import android.content.Intent
import android.view.View
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun onOtpVerified(activity: LoginActivity, response: LoginResponse, mobile: String) {
    activity.progressLogin.visibility = View.GONE
    val token = response.token
    if (!token.isNullOrEmpty()) {
        val session = SessionManager(activity)
        // Display name falls back from userDisplayName to userNicename, then to the mobile number.
        val name = response.userDisplayName ?: response.userNicename ?: mobile
        session.saveUserSession(token, name, response.userEmail ?: "", response.refresh)
        ApiClient.userToken = token
        Toast.makeText(activity, "خوش آمدید $name", Toast.LENGTH_SHORT).show()
        val intent = Intent(activity, MainActivity::class.java)
        // Clearing the task means going back from the main screen does not return to login.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        activity.startActivity(intent)
        activity.finish()
    } else {
        activity.btnVerifyOtp.isEnabled = true
        Toast.makeText(activity, "خطا در دریافت توکن", Toast.LENGTH_SHORT).show()
    }
}

internal suspend fun verifyOtp(mobile: String, code: String, deviceId: String, fullDeviceName: String, activity: LoginActivity) {
    try {
        val response = ApiClient.getService(activity).verifyOtp(VerifyOtpRequest(mobile, code, deviceId, fullDeviceName))
        withContext(Dispatchers.Main) { onOtpVerified(activity, response, mobile) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { onOtpVerifyError(activity, e, mobile) }
    }
}
