package com.talmeria.magicwallpaper.wallpaper.board.video.gl;

import android.content.Context;
import android.view.SurfaceHolder;

/**
 * The GL view of a live wallpaper engine: it draws on the engine's surface, whose holder calls
 * it back, since an engine has no window to attach a view to.
 */
public class WallpaperGlView extends GlPreviewView {

    private final SurfaceHolder engineHolder;

    public WallpaperGlView(Context context, SurfaceHolder engineHolder) {
        super(context);
        this.engineHolder = engineHolder;
        // The view is the holder's callback: surface created, changed and destroyed drive its GL
        // thread.
        engineHolder.addCallback(this);
    }

    @Override
    public SurfaceHolder getHolder() {
        // GLSurfaceView's constructor asks before the engine's holder is set.
        return engineHolder != null ? engineHolder : super.getHolder();
    }

    public void destroy() {
        // Goes through onDetachedFromWindow, since the view is never attached. This stops the GL
        // thread and the sensors.
        onDetachedFromWindow();
    }
}
