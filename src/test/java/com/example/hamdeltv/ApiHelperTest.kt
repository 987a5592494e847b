package com.example.hamdeltv

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.graphics.RenderNode
import android.view.ContextThemeWrapper
import android.view.View
import androidx.tracing.ApiHelper
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomappbar.BottomAppBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowRenderNodeQ

@RunWith(RobolectricTestRunner::class)
class ApiHelperTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun bitmapOptionSettersAndGainmapKeepWhatTheyAreGiven() {
        val opts = BitmapFactory.Options()
        val p3 = ColorSpace.get(ColorSpace.Named.DISPLAY_P3)
        val srgb = ColorSpace.get(ColorSpace.Named.SRGB)
        ApiHelper.setOutConfig(opts, Bitmap.Config.RGB_565)
        ApiHelper.setInPreferredColorSpace(opts, p3)
        ApiHelper.setOutColorSpace(opts, srgb)
        assertEquals(Bitmap.Config.RGB_565, opts.outConfig)
        assertSame(p3, opts.inPreferredColorSpace)
        assertSame(srgb, opts.outColorSpace)
        val base = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        assertSame(base, ApiHelper.newGainmap(base).gainmapContents)
    }

    @Test
    @Config(shadows = [ShadowColourRenderNode::class])
    fun viewWrappersChangeTheViewTheyAreGiven() {
        val ctx = ContextThemeWrapper(app, com.google.android.material.R.style.Theme_MaterialComponents_Light)
        val appBar = AppBarLayout(ctx)
        ApiHelper.setKeyboardNavigationCluster(appBar, true)
        assertTrue(appBar.isKeyboardNavigationCluster)
        ApiHelper.setKeyboardNavigationCluster(appBar, false)
        assertFalse(appBar.isKeyboardNavigationCluster)
        val bar = BottomAppBar(ctx)
        ApiHelper.setOutlineAmbientShadowColor(bar, 0xFF112233.toInt())
        ApiHelper.setOutlineSpotShadowColor(bar, 0x80445566.toInt())
        assertEquals(0xFF112233.toInt(), bar.outlineAmbientShadowColor)
        assertEquals(0x80445566.toInt(), bar.outlineSpotShadowColor)

        val pager = ViewPager2(ctx)
        val styleable = androidx.viewpager2.R.styleable.ViewPager2
        val attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.orientation, "vertical").build()
        val array = ctx.obtainStyledAttributes(attrs, styleable, 0, 0)
        View.sDebugViewAttributes = true // the platform keeps and shows this data only for view inspection
        try {
            ApiHelper.saveAttributeDataForStyleable(pager, ctx, styleable, attrs, array, 0, 0)
            assertEquals(setOf(android.R.attr.orientation), pager.attributeSourceResourceMap.keys)
        } finally {
            View.sDebugViewAttributes = false
            array.recycle()
        }
    }

    @Test
    fun factoriesGiveWorkingPlatformObjects() {
        val loader = ApiHelper.newResourcesLoader()
        app.resources.addLoaders(loader)
        assertTrue(app.resources.loaders.contains(loader))
        app.resources.removeLoaders(loader)
        val tx = ApiHelper.newSurfaceTransaction()
        assertNotSame(tx, ApiHelper.newSurfaceTransaction())
        tx.apply()
        assertTrue(ApiHelper.newUninitializedPropertyMapException().message!!.contains("before mapping"))
        val group = ApiHelper.newSurfaceSyncGroup("player-sync")
        assertTrue(group.name.startsWith("player-sync"))
        var done = false
        group.addSyncCompleteCallback(Runnable::run) { done = true }
        group.markSyncReady()
        assertTrue(done)
    }
}

/** Robolectric's legacy RenderNode drops outline shadow colours (only the native graphics runtime keeps them, and the
 *  one on the class path has no Linux Arm build), so this one keeps them for View's own getters to read back. */
@Implements(value = RenderNode::class, minSdk = 29, isInAndroidSdk = false)
class ShadowColourRenderNode : ShadowRenderNodeQ() {
    private var ambient = 0
    private var spot = 0

    @Implementation protected fun setAmbientShadowColor(color: Int): Boolean { ambient = color; return true }
    @Implementation protected fun getAmbientShadowColor(): Int = ambient
    @Implementation protected fun setSpotShadowColor(color: Int): Boolean { spot = color; return true }
    @Implementation protected fun getSpotShadowColor(): Int = spot
}
