/*
 * Launches SplashActivity under Robolectric without pointing the app at a stub server. It waits
 * until the splash starts another activity, then expects MainActivity without an UPDATE_AVAILABLE
 * extra and the splash finishing.
 */
package com.example.hamdeltv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun startsUnderTheAppAndHandsOnToMainWhenOffline() {
        assertTrue(RuntimeEnvironment.getApplication() is HamdelTvApp)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val shadow = shadowOf(splash)
        // Replies arrive on background threads, so one idle is not enough; idleUntil keeps
        // draining the main looper until a start is recorded or its default 15 seconds pass.
        StubBackend.idleUntil { shadow.peekNextStartedActivity() != null }
        val next = shadow.nextStartedActivity
        assertNotNull("splash never handed on", next)
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(!next.hasExtra("UPDATE_AVAILABLE") && splash.isFinishing)
    }
}
