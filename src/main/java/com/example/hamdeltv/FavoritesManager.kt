/*
 * Keeps a private on-device set of favorite ids as SharedPreferences keys mapped to true. Single
 * toggles, a whole-list replace from server data and a read of all ids all share that one store.
 */
package com.example.hamdeltv

import android.content.Context
import android.content.SharedPreferences

class FavoritesManager(context: Context) {
    private val prefs = context.getSharedPreferences("USER_FAVORITES", Context.MODE_PRIVATE)

    fun isFavorite(id: Int): Boolean = prefs.getBoolean(id.toString(), false)

    fun setFavorite(id: Int, isFav: Boolean) {
        val editor = prefs.edit()
        // Unfavoriting removes the key instead of storing false, so the key set holds only
        // favorites.
        if (isFav) editor.putBoolean(id.toString(), true)
        else editor.remove(id.toString())
        editor.apply()
    }

    // همگام‌سازی علاقه‌مندی‌های سرور با کش محلی
    fun syncFromServer(favList: List<MovieModel>) {
        val editor = prefs.edit()
        editor.clear() // پاک کردن قدیمی‌ها
        for (movie in favList) {
            editor.putBoolean(movie.id.toString(), true)
        }
        editor.apply()
    }
    
    fun getFavoriteIds(): List<Int> {
        // Keys that don't parse as Int are skipped; for example, keys "12" and "abc" yield [12].
        return prefs.all.keys.mapNotNull { it.toIntOrNull() }
    }
}
