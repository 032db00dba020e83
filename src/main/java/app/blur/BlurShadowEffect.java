/*
 * Draws a soft shadow into the guide mask. The target rectangle is first shrunk in place by the
 * inherited insets, then a rounded rectangle with a 15-pixel SOLID blur and 6-pixel corners is
 * painted onto the mask bitmap.
 */
package app.blur;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import guide.GuideBuilder;

public class BlurShadowEffect extends ShadowEffect {

    @Override
    protected void insetBounds(RectF r, float x, float y) {
        r.inset(x,y);
    }

    @Override
    protected void drawShadow(Bitmap mask, GuideBuilder.Target target){
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.SOLID));
        canvas.drawRoundRect(target.targetRect,6,6,paint);

    }
}
