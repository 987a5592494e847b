/*
 * Keeps the signed-in user's tokens, name, email and VIP state in a private SharedPreferences file
 * and copies the access token into ApiClient. Every write goes through one shared editor and is
 * committed with apply(), so it reaches disk asynchronously. updateTokens, clearLocalSession and
 * logout also change ApiClient.userToken, while saveUserSession leaves it untouched.
 */
package com.example.hamdeltv

import android.content.Context
import android.content.SharedPreferences

class SessionManager(context: Context) {

    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_NAME = "name"
        private const val KEY_EMAIL = "email"
        private const val KEY_IS_VIP = "is_vip"
        private const val KEY_VIP_DAYS = "vip_days"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences("user_session", Context.MODE_PRIVATE)
    private val editor = prefs.edit()

    fun saveUserSession(token: String, name: String, email: String, refreshToken: String? = null) {
        editor.apply {
            putString(KEY_TOKEN, token)
            putString(KEY_NAME, name)
            putString(KEY_EMAIL, email)
            // A null or empty refreshToken is skipped, so an earlier stored refresh token stays in
            // place.
            if (!refreshToken.isNullOrEmpty()) {
                putString(KEY_REFRESH_TOKEN, refreshToken)
            }
            apply()
        }
    }

    fun getRefreshToken(): String? = prefs.getString(KEY_REFRESH_TOKEN, null)

    fun updateTokens(accessToken: String, refreshToken: String? = null) {
        editor.apply {
            putString(KEY_TOKEN, accessToken)
            if (!refreshToken.isNullOrEmpty()) {
                putString(KEY_REFRESH_TOKEN, refreshToken)
            }
            apply()
        }
        ApiClient.userToken = accessToken
    }

    fun clearLocalSession() {
        // clear() wipes every key in the file, VIP status included, not only the tokens.
        editor.clear().apply()
        ApiClient.userToken = null
    }

    fun saveVipStatus(isVip: Boolean, daysRemaining: Int) {
        editor.apply {
            putBoolean(KEY_IS_VIP, isVip)
            putInt(KEY_VIP_DAYS, daysRemaining)
            apply()
        }
    }

    fun isVip(): Boolean = prefs.getBoolean(KEY_IS_VIP, false)

    fun getVipDays(): Int = prefs.getInt(KEY_VIP_DAYS, 0)

    fun isLoggedIn(): Boolean {
        val token = prefs.getString(KEY_TOKEN, null)
        // Only a stored, non-empty token counts; its expiry is not checked.
        return !token.isNullOrEmpty()
    }

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun getUserName(): String {
        return prefs.getString(KEY_NAME, "کاربر") ?: "کاربر"
    }

    fun getUserEmail(): String {
        return prefs.getString(KEY_EMAIL, "") ?: ""
    }

    /**
     * Same wipe as clearLocalSession, but it also resets the ApiClient instance.
     */
    fun logout() {
        // حذف کامل اطلاعات کاربر و توکن از حافظه گوشی
        editor.clear().apply()

        // پاک کردن توکن و ریست کردن کلاینت شبکه
        ApiClient.userToken = null
        ApiClient.resetClient()
    }
}
