package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.talmeria.magicwallpaper.wallpaper.board.video.gl.WallpaperGlView;

/**
 * The app's live wallpaper: draws the layers the last apply saved (none saved: the bundled
 * theme) with the preview's renderer and tilt.
 */
public class MyWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        // A new engine for each call. Each one has its own GL view and sensors.
        return new ParallaxEngine();
    }

    private class ParallaxEngine extends Engine {

        private WallpaperGlView glView;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Drawn on the engine's surface holder, since an engine has no window.
            glView = new WallpaperGlView(MyWallpaperService.this, surfaceHolder);
            // Paths are set before the first frame, so the first draw already uses the saved
            // layers.
            loadSavedPaths();
        }

        /**
         * The paths are read again each time it shows, so an apply made meanwhile is drawn: the
         * GL resources were let go when it was hidden and load again on resume.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                loadSavedPaths();
                glView.onResume();
            } else {
                // While hidden the GL resources and sensors are let go.
                glView.onPause();
            }
        }

        @Override
        public void onDestroy() {
            // Stops the GL thread and the sensors before the engine goes.
            glView.destroy();
            super.onDestroy();
        }

        private void loadSavedPaths() {
            ParallaxPrefs prefs = ParallaxPrefs.getInstance();
            glView.setImagePaths(prefs.getWallPath1(), prefs.getWallPath2(), prefs.getWallPath3());
        }
    }
}
