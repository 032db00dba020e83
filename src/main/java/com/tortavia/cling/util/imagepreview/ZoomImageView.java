/*
 * Image view with pinch zoom, double-tap zoom and drag panning, all done by editing one Matrix
 * field and pushing it with setImageMatrix. The first global layout with a drawable fits and
 * centres the image and records initScale. onTouch hands events to the double-tap detector first,
 * and only events it does not consume reach the scale detector and the drag code. Pinch steps
 * apply as they come, and onScaleEnd pulls the scale back into initScale to 8. A double tap
 * animates toward 2x, or back to initScale, in 16 ms steps.
 */
package com.tortavia.cling.util.imagepreview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import app.util.LogUtil;

import com.tortavia.cling.util.imagecache.RecyclingImageView;

public class ZoomImageView extends RecyclingImageView implements ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {
    
    private static final String TAG = "ZoomImageView";
    /**
     * The fit scale from onGlobalLayout. It is the lower bound restored at pinch end and the
     * target when a double tap zooms out.
     */
    private float initScale = 1.0f;
    /**
     * Stays true while no drawable is present, so the fit runs on a later layout. After one fit it
     * never runs again.
     */
    private boolean needsLayout = true;
    private final float[] matrixValues = new float[9];

  // The X distance in pixels that a user's finger or mouse must move before we generate events
  private int touchSlop;

  // Whether the user is currently e.g. flinging or dragging
  private boolean isDragging;

  // What the previous X and Y coordinates were
  private float lastFocusX;

  private float lastFocusY;

  // The number of pointers being tracked (e.g. fingers down on the touchscreen)
  private int lastPointerCount;

  // Detects when the user is performing scale gestures
  private ScaleGestureDetector scaleDetector = null;

  // Detects other gestures such as Double Tap
  private GestureDetector gestureDetector;

  /**
   * Holds every transform. getScale and getMatrixRectF read this field rather than the view's
   * image matrix.
   */
  private final Matrix matrix = new Matrix();
  /**
   * Set when a double-tap animation starts and cleared on its last frame. Double taps in between
   * are swallowed.
   */
  private boolean isAnimating;
  /**
   * Recomputed on each drag step and read by clampTranslation. An axis where the image is smaller
   * than the view is neither moved nor clamped.
   */
  private boolean verticalEnabled = true;
  private boolean horizontalEnabled = true;

    public ZoomImageView(Context context) {
      this(context, null);
      LogUtil.enableTag(TAG);
    }

    @SuppressLint("ClickableViewAccessibility")
    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
      LogUtil.enableTag(TAG);
      super.setScaleType(ImageView.ScaleType.MATRIX);

      // Create Gesture Detectors
      gestureDetector =
          new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
              if (isAnimating)
                return true;
              float x = e.getX();
              float y = e.getY();

              // Below 2x, the view zooms in to 2x around the tap. Otherwise, for example after
              // pinching to 3x, it zooms out to initScale.
              if (getScale() < 2f) {
                postDelayed(new DoubleTapZoomRunnable(2f, x, y), 16);
              } else {
                postDelayed(new DoubleTapZoomRunnable(initScale, x, y), 16);
              }
              isAnimating = true;

              return true;
            }

          });

        scaleDetector = new ScaleGestureDetector(context, this);

      this.setOnTouchListener(this);
    }

    /**
     * Maps the drawable's intrinsic bounds through the matrix to get its on-screen rectangle. With
     * no drawable the rectangle is empty at the origin.
     */
    private RectF getMatrixRectF() {
        Matrix matrix = this.matrix;
        RectF rect = new RectF();
        Drawable d = getDrawable();
        if (d != null) {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(rect);
        }
        return rect;
    }

    public final float getScale() {
        matrix.getValues(matrixValues);
        // Every postScale here uses equal X and Y factors and there is no rotation, so MSCALE_X is
        // the whole zoom level.
        return matrixValues[Matrix.MSCALE_X];
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onGlobalLayout() {
        if (needsLayout) {
            Drawable d = getDrawable();
            if (d == null)
                return;
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            int imgWidth = d.getIntrinsicWidth();
            int imgHeight = d.getIntrinsicHeight();
            float scale = 1.0f;
            // This chain's result is used only when an intrinsic dimension is not positive.
            // Otherwise initScale is the smaller of the width and height ratios, which can exceed
            // 1 and enlarge small images.
            if ((imgHeight > viewHeight) && (imgWidth <= viewWidth))
                scale = viewHeight * 1.0f / imgHeight;
            else if ((imgWidth > viewWidth) && (imgHeight <= viewHeight))
                scale = viewWidth * 1.0f / imgWidth;
            else if ((imgWidth > viewWidth) && (imgHeight > viewHeight))
                scale = Math.min(viewWidth * 1.0f / imgWidth, viewHeight * 1.0f / imgHeight);

            // 得到初始化时的比例
            this.initScale = (float) ((imgWidth > 0 && imgHeight > 0
                    ? Math.min(viewWidth * 1.0f / imgWidth, viewHeight * 1.0f / imgHeight) : scale) * 0.98);
            // Centring uses integer division before scaling about the view centre. A 540x960 image
            // in a 1080x1920 view moves by (270, 480), then scales by 2 * 0.98 = 1.96 and spans x
            // 10.8 to 1069.2.
            this.matrix.postTranslate((viewWidth - imgWidth) / 2, (viewHeight - imgHeight) / 2);
            this.matrix.postScale(initScale, initScale, getWidth() / 2, getHeight() / 2);
            this.setImageMatrix(matrix);
            needsLayout = false;
        }
    }

  @Override
  public boolean onScale(ScaleGestureDetector detector) {

    float curScale = getScale();
    float delta = detector.getScaleFactor();
    Drawable drawable = this.getDrawable();
    if (drawable == null)
      return true;


    LogUtil.logInfo(TAG, "onScale: scaleFactor=%.3f, scale=%.3f, initscale:%.3f, max:%.3f", delta, curScale, initScale, maximumScale);
    // The factor covers only the change since the previous event. No limit applies mid-gesture,
    // because onScaleEnd restores the range.
    this.matrix.postScale(delta, delta, detector.getFocusX(), detector.getFocusY());
    centerImage();
    this.setImageMatrix(matrix);
    return true;
  }

  @Override
  public boolean onScaleBegin(ScaleGestureDetector detector) {

    return true;
  }

  private static final float maximumScale = 8;

  @Override
  public void onScaleEnd(ScaleGestureDetector detector) {
    float curScale = getScale();
    float delta = detector.getScaleFactor();
    Drawable drawable = this.getDrawable();
    if (drawable == null)
      return;

    LogUtil.logInfo(TAG, "onScaleEnd: scaleFactor=%.3f, scale=%.3f, initscale:%.3f, max:%.3f", delta, curScale, initScale, maximumScale);
    // Only an out-of-range scale is corrected. Ending at 10x with a last factor of 1.02 gives
    // 10.2, so delta becomes 8 / 10 = 0.8. Ending at 0.3 with factor 0.98 and initScale 0.49 gives
    // delta 0.49 / 0.3, about 1.63.
    if (curScale > maximumScale || curScale < initScale) {
      if (curScale * delta < initScale)
        delta = initScale / curScale;
      if (curScale * delta > maximumScale) {
        delta = maximumScale / curScale;
      }
      this.matrix.postScale(delta, delta, detector.getFocusX(), detector.getFocusY());
      centerImage();
      this.setImageMatrix(matrix);
    }

  }

  @Override
  public boolean onTouch(View v, MotionEvent ev) {
    if (gestureDetector.onTouchEvent(ev)) {
      return true;
    }

    scaleDetector.onTouchEvent(ev);

    float x = 0;
    float y = 0;

    // The focus is the mean of all pointer positions, so a two-finger drag pans from its midpoint.
    int pointerCount = ev.getPointerCount();
    for (int i = 0; i < pointerCount; ++i) {
      x += ev.getX(i);
      y += ev.getY(i);
    }
    x = x / pointerCount;
    y = y / pointerCount;

    // Adding or lifting a finger makes the focus jump. The reference point therefore resets, and
    // dragging must pass the slop again.
    if (pointerCount != lastPointerCount) {
      isDragging = false;
      lastFocusX = x;
      lastFocusY = y;
    }
    lastPointerCount = pointerCount;

    RectF rect = getMatrixRectF();

    // getAction is unmasked, so secondary pointer down and up events match no case. The
    // pointer-count check above handles them.
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // While the image overflows the view, the parent, such as a pager, is told not to
        // intercept, so drags pan the image instead of switching pages.
        if (rect.width() > getWidth() || rect.height() > getHeight()) {
          getParent().requestDisallowInterceptTouchEvent(true);
        }
        break;

      case MotionEvent.ACTION_MOVE:
        if (rect.width() > getWidth() || rect.height() > getHeight()) {
          getParent().requestDisallowInterceptTouchEvent(true);
        }

        float dx = x - lastFocusX;
        float dy = y - lastFocusY;

        if (!isDragging) {
          isDragging = exceedsTouchSlop(dx, dy);
        }

        if (isDragging && this.getDrawable() != null) {
          verticalEnabled = true;
          horizontalEnabled = true;

          // An axis where the image is smaller than the view is locked and stays where centerImage
          // placed it.
          if (rect.width() < getWidth()) {
            dx = 0;
            horizontalEnabled = false;
          }
          if (rect.height() < getHeight()) {
            dy = 0;
            verticalEnabled = false;
          }

          this.matrix.postTranslate(dx, dy);
          clampTranslation();
          this.setImageMatrix(matrix);
        }

        // Updated on every move, so the slop test compares each single step, not the distance from
        // touch-down.
        lastFocusX = x;
        lastFocusY = y;
        break;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        Log.e(TAG, "ACTION_UP");
        // Resetting to 0 makes the next gesture's first event count as a pointer change, which
        // resets the focus.
        lastPointerCount = 0;
        break;
    }

    return true;
  }

  private boolean exceedsTouchSlop(float dx, float dy) {
    return Math.sqrt(dx * dx + dy * dy) >= touchSlop;
  }

  /**
   * Pulls enabled edges back to the view's borders so no gap opens. With left at 30 for a
   * 2000-pixel-wide image in a 1080 view, dx is -30. The bottom and right checks run last and win
   * if both apply.
   */
  private void clampTranslation() {
    RectF rect = getMatrixRectF();
    float viewWidth = getWidth();
    float viewHeight = getHeight();

    float dx = 0;
    float dy = 0;
    if (rect.top > 0 && verticalEnabled) {
      dy = -rect.top;
    }
    if (rect.bottom < viewHeight && verticalEnabled) {
      dy = viewHeight - rect.bottom;
    }

    if (rect.left > 0 && horizontalEnabled) {
      dx = -rect.left;
    }

    if (rect.right < viewWidth && horizontalEnabled) {
      dx = viewWidth - rect.right;
    }

    this.matrix.postTranslate(dx, dy);
  }

  /**
   * An axis at least as large as the view has any gap closed, leaving the edge 1 pixel inside. A
   * smaller axis is centred: width 500 with right at 700 in a 1080 view gives dx = 540 - 700 + 250
   * = 90, putting left at 290.
   */
  private void centerImage() {
    RectF rect = getMatrixRectF();
    int viewWidth = getWidth();
    int viewHeight = getHeight();

    float dx = 0;
    float dy = 0;
    if (rect.width() >= viewWidth) {
      if (rect.left > 0)
        dx = -rect.left + 1;
      if (rect.right < viewWidth)
        dx = viewWidth - rect.right - 1;
    }
    if (rect.height() >= viewHeight) {
      if (rect.top > 0)
        dy = -rect.top + 1;
      if (rect.bottom < viewHeight)
        dy = viewHeight - rect.bottom - 1;
    }

    if (rect.width() < viewWidth) {
      dx = viewWidth * 0.5f - rect.right;
      dx += rect.width() * 0.5f;
    }
    if (rect.height() < viewHeight) {
      dy = viewHeight * 0.5f - rect.bottom;
      dy += rect.height() * 0.5f;
    }

    this.matrix.postTranslate(dx, dy);
  }

  private class DoubleTapZoomRunnable implements Runnable {
    private float targetScale;
    private float focusX, focusY;
    private float scaleStep;

    public DoubleTapZoomRunnable(float targetScale, float focusX, float focusY) {
      this.targetScale = targetScale;
      this.focusX = focusX;
      this.focusY = focusY;

      // Direction is fixed at creation: 1.07 per frame toward a larger target, and 0.93 otherwise,
      // including an equal target.
      if (getScale() < targetScale) {
        scaleStep = 1.07f;
      } else {
        scaleStep = 0.93f;
      }
    }

    @Override
    public void run() {
      matrix.postScale(scaleStep, scaleStep, focusX, focusY);

      centerImage();
      setImageMatrix(matrix);

      float curScale = getScale();
      // Stops once the target is reached or crossed, then applies an exact correction. Going from
      // 1.0 to 2.0 takes 11 frames and reaches about 2.105, and the final factor 2 / 2.105 lands
      // on 2.0.
      if ((scaleStep > 1 && curScale < targetScale) || (scaleStep < 1 && targetScale < curScale)) {
        postDelayed(this, 16);
      } else {
        float deltaScale = targetScale / curScale;
        matrix.postScale(deltaScale, deltaScale, focusX, focusY);

        centerImage();
        setImageMatrix(matrix);
        isAnimating = false;
      }
    }
  }
}
