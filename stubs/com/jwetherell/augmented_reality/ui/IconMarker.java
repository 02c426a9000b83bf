package com.jwetherell.augmented_reality.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Stand-in for the augmented-reality library's IconMarker, which no registry serves: a Marker
 * drawn as its bitmap (as a dot when the bitmap is null).
 */
public class IconMarker extends Marker {

    private final Bitmap mBitmap;

    public IconMarker(String name, double latitude, double longitude, double altitude, int color,
                      Bitmap bitmap) {
        super(name, latitude, longitude, altitude, color);
        mBitmap = bitmap;
    }

    @Override
    protected RectF drawSymbol(Canvas canvas, float x, float y) {
        if (mBitmap == null) {
            return super.drawSymbol(canvas, x, y);
        }
        RectF area = new RectF(x - mBitmap.getWidth() / 2f, y - mBitmap.getHeight() / 2f,
                x + mBitmap.getWidth() / 2f, y + mBitmap.getHeight() / 2f);
        canvas.drawBitmap(mBitmap, area.left, area.top, null);
        return area;
    }
}
