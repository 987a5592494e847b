/*
 * Hides the login progress indicator and re-enables the login button.
 */
package com.example.hamdeltv

import android.view.View

internal fun resetLoginControls(activity: LoginActivity) {
    activity.progressLogin.visibility = View.GONE
    activity.btnLogin.isEnabled = true
}
