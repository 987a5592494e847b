/*
 * Switches the progress bar to indeterminate mode, and does nothing when progressBar is null.
 */
package com.example.hamdeltv

suspend fun MainActivity.setProgressIndeterminate() {
    progressBar?.isIndeterminate = true
}
