/*
 * Full-size FrameLayout that covers its area with a translucent colour, cuts holes in it, and
 * shows an inflated view for guide targets. The constructor runs initPaint, which calls
 * showNextItem to add views. In step mode it shows one target per call and dismisses the guide
 * after the last; otherwise it shows all targets at once. On every layout pass, drawOverlay
 * rebuilds the mask bitmap, and updateLayoutParams re-applies target margins. onDraw paints the
 * stored mask.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Iterator;
import java.util.List;

import guide.GuideBuilder;

public class MaskOverlayLayout extends FrameLayout {

  /**
   * DST_OUT keeps the destination only where the source is transparent, so opaque pixels in the
   * cutout bitmap erase the overlay colour beneath them.
   */
  private static final PorterDuffXfermode clearMode =
      new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
  /**
   * ARGB mask colour. The default alpha 0xCC is 204 of 255, about 80% opaque.
   */
  private int overlayColor = 0xCC000000;
  private GuideBuilder guide;
  private final boolean stepMode;
  private Paint paint;
  private Bitmap backgroundBitmap;
  private LayoutInflater inflater;
  private List items;
  private GuideBuilder.Target currentItem;
  /**
   * Starts at -1, so the first step-mode call to showNextItem increments it to 0.
   */
  private int currentIndex = -1;
  private Bitmap cutoutBitmap;

  public MaskOverlayLayout(Context context, GuideBuilder guide, int overlayColor,
                           List overlayTargets, boolean singleMode) {
    super(context);
    this.guide = guide;
    this.inflater = LayoutInflater.from(context);
    this.items = overlayTargets;
    this.overlayColor = overlayColor;
    this.stepMode = singleMode;
    // ViewGroups skip onDraw by default; enabling it lets the mask bitmap be painted.
    setWillNotDraw(false);
    // initPaint also calls showNextItem, so the first target views are added during construction.
    initPaint();
  }

  private void punchHole(GuideBuilder.Target ht) {
    // Hands the shared cutout bitmap to the target's callback. Whatever it draws there becomes a
    // hole when drawOverlay composites the bitmap.
    ht.blurCallback.onBlurReady(cutoutBitmap, ht);
  }

/**
 * 添加预览图标
 */
private void addItemView(GuideBuilder.Target ht) {
  // Inflating with this as parent but not attaching yields FrameLayout params. When applyMargins
  // returns null because the margins already match, the inflated params are used as they are.
  View child = inflater.inflate(ht.shape, this, false);
  FrameLayout.LayoutParams lp = applyMargins(child, ht);
  if (null == lp) {
    lp = (FrameLayout.LayoutParams) child.getLayoutParams();
  }
  lp.leftMargin = (int) ht.position.topMargin;
  lp.topMargin = (int) ht.position.leftMargin;
  lp.rightMargin = (int) ht.position.rightMargin;
  lp.bottomMargin = (int) ht.position.bottomMargin;
  // Gravity follows the non-zero margins. A right margin anchors right, else left; a bottom margin
  // anchors bottom, else top. For example, right 0 and bottom 40 give LEFT|BOTTOM.
  lp.gravity = (lp.rightMargin != 0) ? Gravity.RIGHT : Gravity.LEFT;
  lp.gravity = (lp.bottomMargin != 0) ? lp.gravity | Gravity.BOTTOM : lp.gravity | Gravity
      .TOP;
  addView(child, lp);
}

/**
 * 显示下一项
 */
private void showNextItem() {
  if (stepMode) {
    // A value outside -1..size-1 resets to 0. At the last index the guide is dismissed instead of
    // advancing, and an empty list dismisses on the first call.
    if (currentIndex < -1 || currentIndex > items.size() - 1) {
      currentIndex = 0;
    } else {
      if (currentIndex == items.size() - 1) {
        guide.dismiss();
        return;
      }
      currentIndex++;
    }
    currentItem = (GuideBuilder.Target) items.get(currentIndex);
    // Removing the old view first keeps exactly one child, which updateLayoutParams reads as child
    // 0.
    removeItems();
    addItemView(currentItem);
  } else {
    GuideBuilder.Target ht;
    // Adds one view per target in list order; updateLayoutParams relies on this to pair child i
    // with items.get(i).
    for (Iterator i = items.iterator(); i.hasNext();
         addItemView(ht)) {
      ht = (GuideBuilder.Target) i.next();
    }
  }
}

/**
 * 绘制遮罩图层
 */
private void drawOverlay() {
  // Rebuilt at the measured size on every layout pass: it is filled with overlayColor, then holes
  // are cut in it.
  backgroundBitmap = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap
      .Config.ARGB_8888);
  Canvas canvasBackground = new Canvas(backgroundBitmap);
  canvasBackground.drawColor(overlayColor);
  paint.setXfermode(clearMode);

  guide.refreshTargets();
  cutoutBitmap = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap
      .Config.ARGB_8888);

  if (stepMode) {
    punchHole(currentItem);
  } else {
    for (Iterator i = items.iterator(); i.hasNext();
         punchHole((GuideBuilder.Target) i.next())) ;
  }

  // Composites the cutout onto the mask through the DST_OUT paint.
  canvasBackground.drawBitmap(cutoutBitmap, 0.0F, 0.0F, paint);
}

  /**
   * 计算边距，无变化时返回 null
   */
  private FrameLayout.LayoutParams applyMargins(View child, GuideBuilder.Target
      ht) {
    // Returns null when nothing would change. Callers can then skip setLayoutParams and avoid
    // requesting another layout from inside onLayout on every pass.
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
    if (lp.leftMargin == (int) ht.position.topMargin &&
        lp.topMargin == (int) ht.position.leftMargin &&
        lp.rightMargin == (int) ht.position.rightMargin &&
        lp.bottomMargin == (int) ht.position.bottomMargin) {
      return null;
    }
    lp.leftMargin = (int) ht.position.topMargin;
    lp.topMargin = (int) ht.position.leftMargin;
    lp.rightMargin = (int) ht.position.rightMargin;
    lp.bottomMargin = (int) ht.position.bottomMargin;
    lp.gravity = (lp.rightMargin != 0) ? Gravity.RIGHT : Gravity.LEFT;
    lp.gravity = (lp.bottomMargin != 0) ? lp.gravity | Gravity.BOTTOM : lp.
        gravity | Gravity.TOP;
    return lp;
  }

  /**
   * 初始画笔
   */
  private void initPaint() {
    paint = new Paint();
    paint.setDither(true);
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.FILL);
    showNextItem();
  }

  /**
   * 移除
   */
  private void removeItems() {
    removeAllViews();
  }

  /**
   * 更新布局
   */
  private void updateLayoutParams() {
    if (stepMode) {
      // Step mode holds a single child: the current target's view.
      View child = getChildAt(0);
      FrameLayout.LayoutParams lp = applyMargins(child, currentItem);
      if (null == lp) {
        return;
      }
      child.setLayoutParams(lp);
    } else {
      for (int i = 0; i < getChildCount(); i++) {
        View child = getChildAt(i);
        FrameLayout.LayoutParams lp = applyMargins(child, (GuideBuilder.Target) items.
            get(i));
        if (null != lp) {
          child.setLayoutParams(lp);
        }
      }
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // ViewGroups draw their children after onDraw, so the item views appear above the mask.
    canvas.drawBitmap(backgroundBitmap, 0, 0, null);
    super.onDraw(canvas);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Runs after children are placed, so the mask always matches the current measured size.
    drawOverlay();
    updateLayoutParams();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int width = MeasureSpec.getSize(widthMeasureSpec);
    final int height = MeasureSpec.getSize(heightMeasureSpec);
    // Each child is measured against the parent's full size by its own layout params, so a
    // wrap_content item view gets at most that size.
    measureChildren(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    // Takes the full size offered, whatever the spec mode.
    setMeasuredDimension(width, height);
  }
}
