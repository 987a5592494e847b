package com.example.hamdeltv

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not part of `mvn test`): starts the stubs/ server, launches the app the way the
 * launcher does (the LAUNCHER activity of the manifest, under the app's Application class), follows it to the home
 * screen and saves a PNG of each screen it reaches under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = StubBackend.pointAppAtServer()
        println("stub server: ${server.baseUrl()}")
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name
        val splash = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity::class.java),
            launch.setClassName(app, launcher)).setup().get()
        save(splash, "1-splash")
        StubBackend.idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        val next = shadowOf(splash).nextStartedActivity ?: error("the launcher activity opened nothing")
        val home = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java),
            next).setup().get()
        StubBackend.idleUntil(8_000) { false }
        save(home, "2-home")
    }

    private fun save(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath} (${view.width}x${view.height})")
    }
}
