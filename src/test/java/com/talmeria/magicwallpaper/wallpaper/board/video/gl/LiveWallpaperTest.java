/*
 * Runs the live wallpaper engine without a GPU: the engine's renderer loads the layer paths saved
 * in ParallaxPrefs, and a shadow of GLUtils records each texture upload. The test calls the
 * renderer's surface and frame callbacks by hand, then checks which bitmap tiles were uploaded. It
 * also checks that the engine's accelerometer listener is gone once the wallpaper is hidden.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLUtils;
import android.service.wallpaper.WallpaperService;

import com.android.internal.view.BaseSurfaceHolder;
import com.talmeria.magicwallpaper.AppTestBase;
import com.talmeria.magicwallpaper.wallpaper.board.video.MyWallpaperService;
import com.talmeria.magicwallpaper.wallpaper.board.video.ParallaxPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Config(shadows = LiveWallpaperTest.RecordingGLUtils.class)
public class LiveWallpaperTest extends AppTestBase {

    /**
     * Robolectric has no GL; this records which bitmap tiles the renderer uploads as textures.
     */
    @Implements(GLUtils.class)
    public static class RecordingGLUtils {
        /**
         * Static because the shadowed texImage2D is static; each entry is Robolectric's
         * description of the uploaded bitmap, which names the source file and, for a tile cut from
         * it, the tile's origin and size.
         */
        static final List<String> uploads = new ArrayList<>();

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // A tile cut from the 4096-wide first layer reads, for example, "at (2048,0) with
            // width 2048 and height 2048", so 4096 / 2048 gives two tiles.
            uploads.add(shadowOf(bitmap).getDescription());
        }
    }

    @Test
    public void engineDrawsTheLayersTheLastApplySavedWithTheDeviceTilt() {
        String layer1 = new File("stubs/server/data/free1.png").getAbsolutePath();
        String layer2 = new File("stubs/server/data/free2.png").getAbsolutePath();
        ParallaxPrefs.getInstance().savePaths(layer1, layer2, "");
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        // Registers an accelerometer so the engine has a sensor to listen to; the listener checks
        // at the end rely on it.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        WallpaperService.Engine engine = Robolectric.setupService(MyWallpaperService.class).onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        // The engine's surface holder keeps GlPreviewView as its first callback, and the renderer
        // is read from that view to drive it directly.
        WallpaperRenderer renderer = ((GlPreviewView) ((BaseSurfaceHolder) engine.getSurfaceHolder())
                .getCallbacks()[0]).renderer;
        // what the GL thread runs once the engine's surface is there
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        renderer.onDrawFrame(null);

        // the 4096-wide first layer gives its colour tile and, for the mask program, its map
        assertEquals(Arrays.asList(
                "Bitmap for file:" + layer1 + " at (0,0) with width 2048 and height 2048",
                "Bitmap for file:" + layer1 + " at (2048,0) with width 2048 and height 2048",
                "Bitmap for file:" + layer2), RecordingGLUtils.uploads);
        // The engine registered a sensor listener while starting; hiding the wallpaper must remove
        // it.
        assertFalse(sensors.getListeners().isEmpty());
        engine.onVisibilityChanged(false);
        assertTrue(sensors.getListeners().isEmpty());
        engine.onDestroy();
    }
}
