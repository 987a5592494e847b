/*
 * Asks the server to text a one-time code to a mobile number and updates the login screen with the
 * result. The request runs in the caller's coroutine context, and each UI change switches to the
 * main thread. Success shows the code field and verify button and relabels the send button for
 * resending. Failures hide the progress bar and toast the cause.
 */
package com.example.hamdeltv

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

internal suspend inline fun LoginActivity.sendOtp(mobile: String) {
        try {
            val request = SendOtpRequest(mobile = mobile)
            val response = ApiClient.getService(this@sendOtp).sendOtp(request)

            withContext(Dispatchers.Main) {
                progressLogin.visibility = android.view.View.GONE

                // Only the exact status "success" counts; anything else shows the server's message
                // or a default.
                if (response.status == "success") {
                    Toast.makeText(this@sendOtp,
                        "کد به $mobile پیامک شد", Toast.LENGTH_SHORT).show()

                    // نمایش فیلد کد تایید و تغییر وضعیت دکمه
                    etOtpCode.visibility = android.view.View.VISIBLE
                    btnVerifyOtp.visibility = android.view.View.VISIBLE
                    btnSendOtp.text = "ارسال مجدد کد"

                    etOtpCode.requestFocus()
                } else {
                    Toast.makeText(this@sendOtp,
                        response.message ?: "خطا در ارسال پیامک", Toast.LENGTH_LONG).show()
                }
            }

        } catch (e: HttpException) {
            // Non-2xx replies are caught here before the general catch, so the HTTP code (e.g.
            // 500) is shown.
            withContext(Dispatchers.Main) {
                progressLogin.visibility = android.view.View.GONE
                Toast.makeText(this@sendOtp,
                    "خطای سرور: کد ${e.code()}", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                progressLogin.visibility = android.view.View.GONE
                Toast.makeText(this@sendOtp,
                    "خطای ارتباط با سرور: ${e.message}", Toast.LENGTH_LONG).show()
            }
        } finally {
            // Runs on every outcome, so the send button can be used again to retry.
            withContext(Dispatchers.Main) {
                btnSendOtp.isEnabled = true // فعال کردن مجدد دکمه ارسال پس از اتمام
            }
        }
}
