/*
 * A small stand-in for an over-scroll "bounce" touch library (not served), written from the app's
 * calls: when a list is dragged past its top or bottom edge it follows the finger at half the
 * distance, and springs back when released.
 */
package bounce;

import android.view.MotionEvent;
import android.view.View;

public class BounceTouchListener implements View.OnTouchListener {

    public interface OnTranslateListener {
        void onTranslate(float translation);
    }

    private final View view;
    private final OnTranslateListener listener;
    private float downY;
    private boolean dragging;

    private BounceTouchListener(View view, OnTranslateListener listener) {
        this.view = view;
        this.listener = listener;
    }

    public static BounceTouchListener create(View view, OnTranslateListener listener) {
        return new BounceTouchListener(view, listener);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getRawY() - downY;
                boolean atEdge = dy > 0 ? !view.canScrollVertically(-1) : !view.canScrollVertically(1);
                if (!dragging && !atEdge) {
                    downY = event.getRawY();
                    return false;
                }
                dragging = true;
                translate(dy / 2);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    view.animate().translationY(0).setDuration(200).start();
                    if (listener != null) listener.onTranslate(0);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void translate(float translation) {
        view.setTranslationY(translation);
        if (listener != null) listener.onTranslate(translation);
    }
}
