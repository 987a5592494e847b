/*
 * Shows a determinate progress value on the bar and as text, for example "% 45".
 */
package com.example.hamdeltv

suspend fun MainActivity.updateDownloadProgress(progress: Int) {
    progressBar?.progress = progress
    progressBar?.isIndeterminate = false
    txtProgress?.text = "% $progress"
}
