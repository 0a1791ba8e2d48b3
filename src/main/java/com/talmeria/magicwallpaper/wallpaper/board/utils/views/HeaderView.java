package com.talmeria.magicwallpaper.wallpaper.board.utils.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image whose height follows its width at a set ratio; without one it keeps its own size.
 */
public class HeaderView extends AppCompatImageView {

    private int ratioWidth;
    private int ratioHeight;

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRatio(int width, int height) {
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured first, so the width is known.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A ratioWidth of 0, the default, keeps super's size and avoids dividing by zero.
        if (ratioWidth > 0) {
            int width = getMeasuredWidth();
            // Width 1080 at 16:9 gives 1080 * 9 / 16 = 607. Integer division drops the .5.
            setMeasuredDimension(width, width * ratioHeight / ratioWidth);
        }
    }
}
