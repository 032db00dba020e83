/*
 * Image view that scales its drawable uniformly to the view's width, anchored at the top-left, so
 * any extra height runs off the bottom. Both constructors set matrix scaling so the matrix built
 * in setFrame applies.
 */
package com.tortavia.cling.util.blur;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TopCenterImageView extends ImageView {

  public TopCenterImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setScaleType(ScaleType.MATRIX);
  }

  public TopCenterImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setScaleType(ScaleType.MATRIX);
  }

  @Override
  protected boolean setFrame(int l, int t, int r, int b) {
    if (getDrawable() == null) {
      return super.setFrame(l, t, r, b);
    }

    Matrix matrix = getImageMatrix();

    float scale;

    // The scale comes from width alone: a 540-pixel-wide drawable in a 1080-wide frame gets 2.0 on
    // both axes, about the origin.
    scale = (float) (r - l) / (float) getDrawable().getIntrinsicWidth();

    matrix.setScale(scale, scale, 0, 0);
    setImageMatrix(matrix);

    return super.setFrame(l, t, r, b);
  }
}
