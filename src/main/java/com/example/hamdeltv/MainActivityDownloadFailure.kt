/*
 * Handles a failed update download by resetting the download UI, then alerting the user.
 */
package com.example.hamdeltv

import android.widget.Toast

internal fun MainActivity.showDownloadFailure() {
                                            resetDownloadUi()
                                            // A long toast, shown after the reset, tells the user
                                            // the update download failed and to retry.
                                            Toast.makeText(
                                                this,
                                                "دانلود به‌روزرسانی ناموفق بود؛ دوباره تلاش کنید.",
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
