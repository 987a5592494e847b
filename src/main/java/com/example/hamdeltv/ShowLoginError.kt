/*
 * Shows a password-login failure to the user, or opens device management when the server reports a
 * device limit.
 */
package com.example.hamdeltv

import android.content.Intent
import android.widget.Toast
import retrofit2.HttpException

internal fun showLoginError(e: Exception, activity: LoginActivity, user: String, pass: String) {
    val errorMsg = e.message ?: ""

    if (e is HttpException) {
        val isDeviceLimit = try {
            val errorBody = e.response()?.errorBody()?.string() ?: ""
            e.code() == 403 && errorBody.contains("device_limit")
        } catch (ex: Exception) { false }

        // Passes the entered credentials on and returns early, so no toast is shown.
        if (isDeviceLimit) {
            val intent = Intent(activity, DeviceManagementActivity::class.java)
            intent.putExtra("USER", user)
            intent.putExtra("PASS", pass)
            activity.startActivity(intent)
            return
        }
    }

    // Matches on the exception message text. Any message containing 401 or 403, such as a 403
    // without device_limit, counts as wrong credentials.
    if (errorMsg.contains("401") || errorMsg.contains("403")) {
        Toast.makeText(activity, "نام کاربری یا رمز عبور اشتباه است", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(activity, "خطا در اتصال: $errorMsg", Toast.LENGTH_SHORT).show()
    }
}
