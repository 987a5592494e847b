/*
 * Checks, under Robolectric, that SessionManager and FavoritesManager persist their state so that
 * a second instance built on the same context reads it. Each write is therefore checked through a
 * fresh object rather than the one that made it. The session test is one ordered scenario in which
 * each step relies on the tokens and flags left by the step before.
 */
package com.example.hamdeltv

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionAndFavoritesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun sessionIsSavedUpdatedAndCleared() {
        val session = SessionManager(context)
        // An empty access token is expected not to count as a login, even with a name and email
        // saved.
        session.saveUserSession("", "Ali", "a@x.example")
        assertFalse(session.isLoggedIn())
        session.saveUserSession("a1", "Ali", "a@x.example", "r1")
        // Saving again with a null refresh token must keep "r1" from the previous save rather than
        // erase it, as the next assertion checks.
        session.saveUserSession("a2", "Ali", "a@x.example", null)
        val later = SessionManager(context)
        assertTrue(later.isLoggedIn())
        assertEquals("a2" to "r1", later.getToken() to later.getRefreshToken())

        // With only an access token given, updateTokens must keep the stored refresh token and
        // also set ApiClient.userToken.
        session.updateTokens("a3")
        assertEquals(Triple("a3", "r1", "a3"), Triple(later.getToken(), later.getRefreshToken(), ApiClient.userToken))
        session.updateTokens("a4", "r4")
        assertEquals("r4", later.getRefreshToken())

        assertFalse(later.isVip())
        session.saveVipStatus(true, 12)
        assertTrue(later.isVip() && later.getVipDays() == 12)

        // Clearing through the second instance must reset what the first sees: login, VIP flag,
        // refresh token, VIP days back to 0 and ApiClient.userToken.
        later.clearLocalSession()
        assertFalse(session.isLoggedIn() || session.isVip())
        assertNull(session.getRefreshToken())
        assertEquals(0, session.getVipDays())
        assertNull(ApiClient.userToken)

        session.saveUserSession("b1", "Sara", "s@x.example", "rb")
        ApiClient.userToken = "b1"
        session.logout()
        assertFalse(later.isLoggedIn())
        // The elvis makes one assertion cover both values: it is null only if logout cleared the
        // refresh token and the ApiClient token set above.
        assertNull(later.getRefreshToken() ?: ApiClient.userToken)
    }

    @Test
    fun favouritesFlipLocallyAndTheServerListReplacesThem() {
        val favourites = FavoritesManager(context)
        favourites.setFavorite(5, true)
        favourites.setFavorite(6, true)
        favourites.setFavorite(5, false)
        assertFalse(favourites.isFavorite(5))
        // A new instance reads the same list, so the flags are stored rather than held in memory.
        assertEquals(listOf(6), FavoritesManager(context).getFavoriteIds())

        // The server list replaces the local one instead of merging: 6, set only locally, is
        // dropped, and an empty list clears everything.
        favourites.syncFromServer(listOf(MovieModel(7), MovieModel(8)))
        assertFalse(favourites.isFavorite(6))
        assertEquals(setOf(7, 8), favourites.getFavoriteIds().toSet())
        favourites.syncFromServer(emptyList())
        assertEquals(emptyList<Int>(), favourites.getFavoriteIds())
    }
}
