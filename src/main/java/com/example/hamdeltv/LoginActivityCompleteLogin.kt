/*
 * Finishes login from a server reply: a non-empty token is saved with the user's details and set
 * on ApiClient for later requests, then MainActivity replaces the task; otherwise only an error
 * toast shows.
 */
package com.example.hamdeltv

import android.content.Intent
import android.widget.Toast

internal fun LoginActivity.completeLogin(response: LoginResponse, user: String) {
        if (!response.token.isNullOrEmpty()) {
            val sessionManager = SessionManager(this)
            // The name falls back to userNicename, then to the typed user.
            val displayName = response.userDisplayName ?: response.userNicename ?: user
            val email = response.userEmail ?: ""
            sessionManager.saveUserSession(response.token, displayName, email, response.refresh)
            ApiClient.userToken = response.token

            Toast.makeText(this, "خوش آمدید $displayName", Toast.LENGTH_SHORT).show()

            // رفتن به صفحه اصلی
            startActivity(Intent(this, MainActivity::class.java).apply {
                // Clearing the task leaves no login screen to go back to.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
            finish()
        } else {
            Toast.makeText(this, "خطا در دریافت اطلاعات ورود", Toast.LENGTH_SHORT).show()
        }
}
