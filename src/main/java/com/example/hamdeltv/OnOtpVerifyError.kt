/*
 * Handles a failed OTP verification on the main thread. It hides the progress indicator and
 * re-enables the verify button. It then opens device management for a device-limit rejection, or
 * shows a toast chosen by the kind of failure.
 */
package com.example.hamdeltv

import android.content.Intent
import android.view.View
import android.widget.Toast
import retrofit2.HttpException
import java.io.IOException

internal fun onOtpVerifyError(activity: LoginActivity, e: Exception, mobile: String) {
    activity.progressLogin.visibility = View.GONE
    activity.btnVerifyOtp.isEnabled = true
    var handled = false
    if (e is HttpException) {
        // A device limit means HTTP 403 with an error body containing device_limit. Reading the
        // body is guarded, so a failure there counts as no limit.
        val isDeviceLimit = try {
            val errorBody = e.response()?.errorBody()?.string() ?: ""
            e.code() == 403 && errorBody.contains("device_limit")
        } catch (_: Exception) { false }
        if (isDeviceLimit) {
            val intent = Intent(activity, DeviceManagementActivity::class.java)
            intent.putExtra("USER", mobile)
            // Marks an OTP login, which has no password to pass on
            intent.putExtra("PASS", "otp_login")
            activity.startActivity(intent)
            handled = true
        }
    }
    if (!handled) {
        // Network IOExceptions, 5xx responses and everything else, such as a 400, each get their
        // own message.
        if (e is IOException) {
            Toast.makeText(activity, "ارتباط با سرور برقرار نشد؛ دوباره تلاش کنید", Toast.LENGTH_SHORT).show()
        } else if (e is HttpException && e.code() >= 500) {
            Toast.makeText(activity, "خطای سرور (کد ${e.code()})؛ دوباره تلاش کنید", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(activity, "کد تایید اشتباه است یا منقضی شده", Toast.LENGTH_SHORT).show()
        }
    }
}
