/*
 * Custom view that paints its bitmap field, when set, at its natural pixel size anchored at the
 * top-left corner.
 */
package com.tortavia.cling.util.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

class ScrollableImageView extends View {

  public ScrollableImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ScrollableImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

  }



  private Bitmap bitmap;
  private Paint paint = new Paint();

  private int offset = 0;

  @Override
  protected void onDraw(Canvas canvas) {
    // The bitmap is not scaled to the view's bounds. A null bitmap leaves only the background.
    if (bitmap != null) {
      canvas.drawBitmap(bitmap, 0, 0, paint);
    }
  }
}
