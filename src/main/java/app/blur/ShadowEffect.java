/*
 * Template for blur callbacks: onBlurReady insets the target's own rectangle in place by insetX
 * and insetY, then calls drawShadow. The drawn shape therefore already sees the shrunk rectangle.
 */
package app.blur;

import android.graphics.Bitmap;
import android.graphics.RectF;

import guide.GuideBuilder;

public abstract class ShadowEffect implements GuideBuilder.BlurCallback {

    protected float insetX;
    protected float insetY;

    @Override
    public void onBlurReady(Bitmap mask, GuideBuilder.Target target) {
        RectF rect = target.targetRect;
        insetBounds(rect, insetX, insetY);
        drawShadow(mask, target);
    }
    protected abstract void insetBounds(RectF r, float x, float y);
    protected abstract void drawShadow(Bitmap mask, GuideBuilder.Target target);
}
