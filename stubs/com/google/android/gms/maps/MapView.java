package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for Google Play services' com.google.android.gms.maps.MapView: a flat map of the whole
 * world, equirectangular (x: longitude -180..180 left to right, y: latitude 90..-90 top to
 * bottom), each marker drawn as a dot. A tap gives the map's OnMapClickListener that point's LatLng.
 */
public class MapView extends View {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX = -1, lastY = -1;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(170, 211, 223));
        markerPaint.setColor(Color.RED);
        setClickable(true);
    }

    public GoogleMap getMap() {
        return map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = 6 * getResources().getDisplayMetrics().density;
        for (MarkerOptions marker : map.markers) {
            LatLng p = marker.getPosition();
            float x = (float) ((p.longitude + 180) / 360 * getWidth());
            float y = (float) ((90 - p.latitude) / 180 * getHeight());
            canvas.drawCircle(x, y, radius, markerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        lastX = event.getX();
        lastY = event.getY();
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    /** Clicks at the last touch point (the middle of the view when there was none). */
    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (map.onMapClickListener != null) {
            float x = lastX < 0 ? getWidth() / 2f : lastX;
            float y = lastY < 0 ? getHeight() / 2f : lastY;
            double lng = x / Math.max(1, getWidth()) * 360 - 180;
            double lat = 90 - y / Math.max(1, getHeight()) * 180;
            map.onMapClickListener.onMapClick(new LatLng(lat, lng));
            handled = true;
        }
        return handled;
    }
}
