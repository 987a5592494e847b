/*
 * Static one-step helpers that each either build a new platform object, assign one field on
 * BitmapFactory.Options, or forward arguments to a method of a given view. No state is shared
 * between them and they need no call order; each result depends only on its arguments.
 */
package androidx.tracing;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.loader.ResourcesLoader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.graphics.Gainmap;
import android.util.AttributeSet;
import android.view.SurfaceControl;
import android.view.inspector.InspectionCompanion;
import android.window.SurfaceSyncGroup;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;

/** Out-of-line wrappers around newer platform and view APIs. */
public final class ApiHelper {
    /**
     * Each call builds a separate transaction, so changes queued on one are not seen by another.
     */
    public static SurfaceControl.Transaction newSurfaceTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static ResourcesLoader newResourcesLoader() {
        return new ResourcesLoader();
    }

    public static InspectionCompanion.UninitializedPropertyMapException newUninitializedPropertyMapException() {
        return new InspectionCompanion.UninitializedPropertyMapException();
    }

    /**
     * The field is written as given, with no check or read-back.
     */
    public static void setOutConfig(BitmapFactory.Options opts, Bitmap.Config config) {
        opts.outConfig = config;
    }

    /**
     * This is an input option, read by a later decode that uses the same options object.
     */
    public static void setInPreferredColorSpace(
            BitmapFactory.Options opts,
            ColorSpace colorSpace
    ) {
        opts.inPreferredColorSpace = colorSpace;
    }

    /**
     * Only the field is written; no decode happens here.
     */
    public static void setOutColorSpace(BitmapFactory.Options opts, ColorSpace colorSpace) {
        opts.outColorSpace = colorSpace;
    }

    /**
     * The base bitmap is passed straight to the constructor.
     */
    public static Gainmap newGainmap(Bitmap base) {
        return new Gainmap(base);
    }

    /**
     * The name is handed to the constructor unchanged.
     */
    public static SurfaceSyncGroup newSurfaceSyncGroup(String name) {
        return new SurfaceSyncGroup(name);
    }

    /**
     * All six arguments go on in the same order to the view's own method, and nothing is returned.
     */
    public static void saveAttributeDataForStyleable(
            final ViewPager2 view,
            final Context context,
            final int[] styleable,
            final AttributeSet attrs,
            final TypedArray array,
            final int defStyleAttr,
            final int defStyleRes
    ) {
        view.saveAttributeDataForStyleable(
                context,
                styleable,
                attrs,
                array,
                defStyleAttr,
                defStyleRes
        );
    }

    public static void setKeyboardNavigationCluster(
            final AppBarLayout view,
            final boolean isCluster
    ) {
        view.setKeyboardNavigationCluster(isCluster);
    }

    /**
     * The color int is forwarded unchanged; the spot shadow color is set separately by the next
     * method.
     */
    public static void setOutlineAmbientShadowColor(final BottomAppBar view, final int color) {
        view.setOutlineAmbientShadowColor(color);
    }

    public static void setOutlineSpotShadowColor(final BottomAppBar view, final int color) {
        view.setOutlineSpotShadowColor(color);
    }
}
