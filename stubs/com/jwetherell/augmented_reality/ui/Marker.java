package com.jwetherell.augmented_reality.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Stand-in for the augmented-reality library's Marker, which no registry serves: a named place
 * drawn as a dot in its colour with its name below.
 */
public class Marker {

    private static final float SIZE = 20;

    private final String mName;
    private final double mLatitude, mLongitude;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Marker(String name, double latitude, double longitude, double altitude, int color) {
        mName = name;
        mLatitude = latitude;
        mLongitude = longitude;
        mPaint.setColor(color);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(24);
    }

    public String getName() {
        return mName;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public int getColor() {
        return mPaint.getColor();
    }

    /**
     * Draws the marker centred on (x, y) and returns the area a touch selects it in.
     */
    public RectF draw(Canvas canvas, float x, float y) {
        RectF area = drawSymbol(canvas, x, y);
        if (mName != null) {
            canvas.drawText(mName, x, area.bottom + mPaint.getTextSize(), mPaint);
        }
        return area;
    }

    protected RectF drawSymbol(Canvas canvas, float x, float y) {
        canvas.drawCircle(x, y, SIZE, mPaint);
        return new RectF(x - SIZE, y - SIZE, x + SIZE, y + SIZE);
    }
}
