package com.talmeria.magicwallpaper.wallpaper.board.video.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.talmeria.magicwallpaper.wallpaper.board.video.sensor.FrameSource;

/**
 * Draws the 1-3 layers with WallpaperRenderer (GLES 2), moved by the device's tilt. It pauses
 * with its window: the GL resources and the sensors are let go and loaded again on resume.
 */
public class GlPreviewView extends GLSurfaceView {

    final WallpaperRenderer renderer;
    private final FrameSource frameSource;

    public GlPreviewView(Context context) {
        super(context);
        // Must come before setRenderer, which GLSurfaceView requires.
        setEGLContextClientVersion(2);
        renderer = new WallpaperRenderer(context);
        frameSource = new FrameSource(context);
        // Set before setRenderer, so the GL thread has it from its first frame.
        renderer.setTiltSource(frameSource);
        setRenderer(renderer);
    }

    /**
     * Empty or null paths: the bundled theme.
     */
    public void setImagePaths(String path1, String path2, String path3) {
        renderer.setImagePaths(path1, path2, path3);
    }

    @Override
    public void onPause() {
        // Queued before super.onPause, so the release runs on the GL thread, where the textures
        // were made.
        queueEvent(renderer::release);
        super.onPause();
        // The sensors stop too, so a hidden view uses no sensor power.
        frameSource.release();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            onResume();
        } else {
            onPause();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Also released on detach, even when no pause came first.
        frameSource.release();
        super.onDetachedFromWindow();
    }
}
