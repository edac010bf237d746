package xrb21.chat.dokter.helpers;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its image fitted to the view, zooms it (1x to 4x) with a pinch and
 * pans it with a one-finger drag, never letting it leave the view.
 */
public class TouchImageView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private Matrix matrix;
    private float scale = 1f;
    private final PointF last = new PointF();
    private boolean drag;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newScale = Math.max(MIN_SCALE, Math.min(scale * detector.getScaleFactor(), MAX_SCALE));
                float factor = newScale / scale;
                scale = newScale;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                return true;
            }
        });
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // also called from ImageView's constructor, before init
        if (matrix != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            last.set(event.getX(), event.getY());
            drag = true;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_POINTER_UP:
            // the finger left after a pinch starts a new drag from where it is
            drag = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                if (drag) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    fixTranslation();
                }
                last.set(event.getX(), event.getY());
                drag = true;
            }
            break;
        }
        return true;
    }

    /**
     * Scales the image to fit the view, centred, and resets the zoom.
     */
    private void fitImage() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        float fit = Math.min(getWidth() / dw, getHeight() / dh);
        matrix.setScale(fit, fit);
        matrix.postTranslate((getWidth() - dw * fit) / 2, (getHeight() - dh * fit) / 2);
        scale = 1f;
        setImageMatrix(matrix);
    }

    /**
     * Centres the image along a side where it is smaller than the view, otherwise keeps its edges
     * outside the view's; then applies the matrix.
     */
    private void fixTranslation() {
        Drawable d = getDrawable();
        if (d != null) {
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(r);
            matrix.postTranslate(geser(r.left, r.right, getWidth()), geser(r.top, r.bottom, getHeight()));
        }
        setImageMatrix(matrix);
    }

    private static float geser(float awal, float akhir, float ukuran) {
        if (akhir - awal <= ukuran) {
            return (ukuran - (akhir - awal)) / 2 - awal;
        }
        if (awal > 0) {
            return -awal;
        }
        if (akhir < ukuran) {
            return ukuran - akhir;
        }
        return 0;
    }
}
