package com.talmeria.magicwallpaper.wallpaper.board.video.sensor;

/**
 * The device's tilt in degrees: x sideways, y forwards/backwards.
 */
public class GyroState {

    private final float x;
    private final float y;

    /**
     * No tilt: both axes start at zero degrees.
     */
    public GyroState() {
        this(0f, 0f);
    }

    public GyroState(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
