/*
 * Asks the API for the "tv" app version and returns null if any Exception is thrown.
 */
package com.example.hamdeltv

suspend fun MainActivity.fetchAppVersionInfo(): AppVersionResponse? {
    return try {
        val api = ApiClient.getService(this)
        api.checkAppVersion("tv")
    } catch (e: Exception) {
        null
    }
}
