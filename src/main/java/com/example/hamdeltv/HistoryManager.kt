/*
 * Stores a playback position and duration for each key in a private preferences file, separate
 * from the server history.
 */
package com.example.hamdeltv

import android.content.Context
import android.content.SharedPreferences

class HistoryManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("USER_HISTORY", Context.MODE_PRIVATE)

    fun addToHistory(key: String, position: Long, duration: Long, parentId: Int = 0) {
        prefs.edit().apply {
            // Keys get suffixes, so key "ep5" writes "ep5_pos" and "ep5_dur", and apply() saves
            // them asynchronously.
            putLong("${key}_pos", position)
            putLong("${key}_dur", duration)
            apply()
        }
    }

    fun getSavedPosition(key: String): Long {
        // Returns 0 when nothing was saved for this key.
        return prefs.getLong("${key}_pos", 0)
    }

    fun getDuration(key: String): Long {
        return prefs.getLong("${key}_dur", 0)
    }

    fun clearHistory() {
        // Removes every saved entry in this preferences file.
        prefs.edit().clear().apply()
    }
}
