// Stand-in for me.iwf.photopicker.widget.TouchImageView (PhotoPicker library, old version):
// an ImageView that fits its picture centred, zooms 1x..3x by pinch or double tap, pans when
// zoomed, reports a single tap as a click and tells a pager whether it can still pan sideways.
package me.iwf.photopicker.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 3f;
    private static final float DOUBLE_TAP_ZOOM = 2f;

    private Matrix matrix;
    private RectF rect;
    /** Zoom relative to the fitted picture: 1 = fitted. */
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        rect = new RectF();
        super.setScaleType(ScaleType.MATRIX);
        setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                performClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (zoom > 1.01f) {
                    fitImage();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoom > 1f && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(-distanceX, -distanceY);
                    keepInView();
                    setImageMatrix(matrix);
                }
                return true;
            }
        });
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable); // setImageBitmap comes through here too
        if (matrix != null) fitImage();   // null while ImageView's own constructor runs
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (matrix != null) fitImage();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        if (matrix != null) fitImage();
    }

    /** Fills the space offered (AT_MOST as well as EXACTLY), so the picture can be fitted in it. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        int w = d == null ? 0 : Math.max(d.getIntrinsicWidth(), 0);
        int h = d == null ? 0 : Math.max(d.getIntrinsicHeight(), 0);
        setMeasuredDimension(specSize(widthMeasureSpec, w + getPaddingLeft() + getPaddingRight()),
                specSize(heightMeasureSpec, h + getPaddingTop() + getPaddingBottom()));
    }

    private static int specSize(int spec, int wanted) {
        return MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED ? wanted : MeasureSpec.getSize(spec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return super.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (event.getPointerCount() > 1 || scaleDetector.isInProgress()) {
            ViewParent parent = getParent();
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true); // pinch, not page
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Whether the zoomed picture can still pan: direction &lt; 0 = towards its left edge (content
     * hidden on the left), &gt; 0 = towards its right edge. Always false at 1x.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (zoom <= 1.001f || !imageRect()) return false;
        float width = contentWidth();
        if (direction < 0) return rect.left < -0.5f;
        if (direction > 0) return rect.right > width + 0.5f;
        return rect.left < -0.5f || rect.right > width + 0.5f;
    }

    /** Scales the picture to fit the view, centred; zoom back to 1x. */
    private void fitImage() {
        zoom = 1f;
        Drawable d = getDrawable();
        int vw = contentWidth();
        int vh = contentHeight();
        if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            matrix.reset();
        } else {
            float dw = d.getIntrinsicWidth();
            float dh = d.getIntrinsicHeight();
            float scale = Math.min(vw / dw, vh / dh);
            matrix.setScale(scale, scale);
            matrix.postTranslate((vw - dw * scale) / 2f, (vh - dh * scale) / 2f);
        }
        setImageMatrix(matrix);
        invalidate();
    }

    /** Zooms by {@code factor} around the view point (x, y), kept between 1x and MAX_ZOOM. */
    private void zoomBy(float factor, float x, float y) {
        if (getDrawable() == null) return;
        float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        if (target <= 1.001f) {
            fitImage();
            return;
        }
        float f = target / zoom;
        zoom = target;
        matrix.postScale(f, f, x - getPaddingLeft(), y - getPaddingTop());
        keepInView();
        setImageMatrix(matrix);
        invalidate();
    }

    /** Centres a side smaller than the view; otherwise leaves no gap at the view's edges. */
    private void keepInView() {
        if (!imageRect()) return;
        float vw = contentWidth();
        float vh = contentHeight();
        float dx = 0;
        float dy = 0;
        if (rect.width() <= vw) dx = (vw - rect.width()) / 2f - rect.left;
        else if (rect.left > 0) dx = -rect.left;
        else if (rect.right < vw) dx = vw - rect.right;
        if (rect.height() <= vh) dy = (vh - rect.height()) / 2f - rect.top;
        else if (rect.top > 0) dy = -rect.top;
        else if (rect.bottom < vh) dy = vh - rect.bottom;
        matrix.postTranslate(dx, dy);
    }

    /** Puts the picture's bounds on screen (content coordinates) into {@code rect}. */
    private boolean imageRect() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return false;
        rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(rect);
        return true;
    }

    private int contentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int contentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }
}
