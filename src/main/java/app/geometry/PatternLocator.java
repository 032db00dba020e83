/*
 * Finds four corner points of a black pattern in a bit matrix. detect starts from the small box
 * set by the constructor and grows it one side at a time (right, bottom, left, top). It repeats
 * these passes until a pass moves no side, and throws PatternException if any side runs off the
 * image. It then walks short diagonal segments across each corner of the final box to find the
 * nearest black pixel there. offsetCorners shifts each of the four hits by one pixel before they
 * are returned.
 */
package app.geometry;

import matrix.BitMatrix;
import detection.DaySummary;
import detection.PatternException;

/**
 * 图案定位器
 */
public final class PatternLocator {

  private final BitMatrix image;
  private final int height;
  private final int width;
  /**
   * Inclusive edges of the starting box. detect copies them into locals, so these fields never
   * change and every call starts from the same box.
   */
  private final int left;
  private final int right;
  private final int top;
  private final int bottom;

  public PatternLocator(BitMatrix image) throws PatternException {
    // Uses a 10-pixel box centred on the image. For a 100x80 image, halfSize is 5, which gives
    // left 45, right 55, top 35 and bottom 45.
    this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
  }

  /**
   * 偏移角点
   */
  private DaySummary[] offsetCorners(DaySummary bottomRight, DaySummary midRight,
                                     DaySummary topRight, DaySummary topLeft) {
    float brx = bottomRight.getX();
    float bry = bottomRight.getY();
    float mrx = midRight.getX();
    float mry = midRight.getY();
    float trx = topRight.getX();
    float yry = topRight.getY();
    float tlx = topLeft.getX();
    float tly = topLeft.getY();

    // Chooses one of two sets of one-pixel offsets by which half of the image the first argument
    // lies in. In the second set every point moves one pixel toward the box interior: the top-left
    // hit by (+1,+1) and the bottom-right hit by (-1,-1). Both sets return points in the order
    // topLeft, midRight, topRight, bottomRight.
    if (brx < width / 2.0f) {
      return new DaySummary[]{
          new DaySummary(tlx - 1, tly + 1),
          new DaySummary(mrx + 1, mry + 1),
          new DaySummary(trx - 1, yry - 1),
          new DaySummary(brx + 1, bry - 1)
      };
    }
    return new DaySummary[]{
        new DaySummary(tlx + 1, tly + 1),
        new DaySummary(mrx + 1, mry - 1),
        new DaySummary(trx - 1, yry + 1),
        new DaySummary(brx - 1, bry - 1)
    };
  }

  /**
   * 扫描线
   */
  private boolean scanLine(int a, int b, int fixed, boolean horizontal) {
    // Checks the inclusive range a..b. A horizontal scan walks row fixed over x; otherwise it
    // walks column fixed over y. It returns at the first black pixel.
    if (horizontal) {
      for (int x = a; x <= b; x++) {
        if (image.get(x, fixed)) {
          return true;
        }
      }
    } else {
      for (int y = a; y <= b; y++) {
        if (image.get(fixed, y)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * 沿线查找第一个黑点
   */
  private DaySummary findBlackAlongLine(float x0In, float y0In, float x1In, float y1In) {
    // Samples dist evenly spaced points from the start and never tests the end point. From (10,20)
    // to (12,22) the length 2.83 rounds to 3, so the steps are 0.667 and the points tested are
    // (10,20), (11,21) and (11,21). When dist is 0 the loop does not run and null is returned.
    int dist = GeometryUtils.round(GeometryUtils.distance(x0In, y0In, x1In, y1In));
    float xd = x1In - x0In;
    float yd = y1In - y0In;
    float xtStep = xd / (float) dist;
    float ytStep = yd / (float) dist;

    for (int i = 0; i < dist; i++) {
      float ti = (float) i;
      int x = GeometryUtils.round(xtStep * ti + x0In);
      int y = GeometryUtils.round(ytStep * ti + y0In);
      if (image.get(x, y)) {
        return new DaySummary(x, y);
      }
    }
    return null;
  }

  /**
   * 检测
   */
  public DaySummary[] detect() throws PatternException {
    int left = this.left;
    int right = this.right;
    int top = this.top;
    int bottom = this.bottom;
    // The per-side flags persist across passes. Once a side has met black, later passes stop that
    // side at its first all-white line instead of sweeping over white.
    boolean aBlackPointFoundOnBorder = true;
    boolean atLeastOneBlackPointFoundOnBorder = false;

    boolean atLeastOneBlackPointFoundOnRight = false;
    boolean atLeastOneBlackPointFoundOnBottom = false;
    boolean atLeastOneBlackPointFoundOnLeft = false;
    boolean atLeastOneBlackPointFoundOnTop = false;

    while (aBlackPointFoundOnBorder) {

      aBlackPointFoundOnBorder = false;

      // .....
      // .   |
      // .....
      boolean rightBorderNotWhite = true;
      // 向右应用：
      while ((rightBorderNotWhite || !atLeastOneBlackPointFoundOnRight) && right < width) {
        // Until this side first meets black, its edge keeps moving outward even over white
        // columns. After that, it stops at the first all-white column. Reaching width ends the
        // loop, and the check below then throws.
        rightBorderNotWhite = scanLine(top, bottom, right, false);
        if (rightBorderNotWhite) {
          right++;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnRight = true;
        } else if (!atLeastOneBlackPointFoundOnRight) {
          right++;
        }
      }

      // Running off the image means no closing white column was found on this side, so detection
      // fails.
      if (right >= width) {
        throw PatternException.create();
      }

      // .....
      // .   .
      // . |  (当前扫描位置)
      boolean bottomBorderNotWhite = true;
      // 下扫：
      while ((bottomBorderNotWhite || !atLeastOneBlackPointFoundOnBottom) && bottom < height) {
        // Scans row bottom across left..right, which the right sweep may have just widened.
        bottomBorderNotWhite = scanLine(left, right, bottom, true);
        if (bottomBorderNotWhite) {
          bottom++;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnBottom = true;
        } else if (!atLeastOneBlackPointFoundOnBottom) {
          bottom++;
        }
      }

      if (bottom >= height) {
        throw PatternException.create();
      }

      // 左扫
      // .....
      //     .
      // ....|
      boolean leftBorderNotWhite = true;
      while ((leftBorderNotWhite || !atLeastOneBlackPointFoundOnLeft) && left >= 0) {
        // Mirrors the right sweep, moving left until it reaches white after black, or throws below
        // 0.
        leftBorderNotWhite = scanLine(top, bottom, left, false);
        if (leftBorderNotWhite) {
          left--;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnLeft = true;
        } else if (!atLeastOneBlackPointFoundOnLeft) {
          left--;
        }
      }

      if (left < 0) {
        throw PatternException.create();
      }

      // .  |
      // .  |
      // ...|
      boolean topBorderNotWhite = true;
      // Are there any black points on top edge?
      while ((topBorderNotWhite || !atLeastOneBlackPointFoundOnTop) && top >= 0) {
        topBorderNotWhite = scanLine(left, right, top, true);
        if (topBorderNotWhite) {
          top--;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnTop = true;
        } else if (!atLeastOneBlackPointFoundOnTop) {
          top--;
        }
      }

      if (top < 0) {
        throw PatternException.create();
      }
    }

    if (atLeastOneBlackPointFoundOnBorder) {
      DaySummary bottomRight = null;
      // This local box width shadows the image-width field and caps how long each corner segment
      // may grow.
      int width = right - left;

      DaySummary bottomMid = null;
      int range = 1;
      // Tries ever longer 45-degree segments across the bottom-left corner, from (left,
      // bottom-range) to (left+range, bottom), until one hits black. At range 1 only the start
      // point is tested, because the end point is never sampled.
      while (bottomMid == null && range < width) {
        bottomMid = findBlackAlongLine(left, bottom - range, left + range, bottom);
        range++;
      }
      if (bottomMid == null) {
        throw PatternException.create();
      }

      DaySummary topRight = null;
      range = 1;
      while (topRight == null && range < width) {
        // Same search across the top-left corner, from (left, top+range) toward (left+range, top).
        topRight = findBlackAlongLine(left, top + range, left + range, top);
        range++;
      }
      if (topRight == null) {
        throw PatternException.create();
      }

      DaySummary midRight = null;
      range = 1;
      while (midRight == null && range < width) {
        // Same search across the top-right corner, stepping left from the right edge.
        midRight = findBlackAlongLine(right, top + range, right - range, top);
        range++;
      }
      if (midRight == null) {
        throw PatternException.create();
      }

      range = 1;
      while (bottomRight == null && range < width) {
        // Same search across the bottom-right corner.
        bottomRight = findBlackAlongLine(right, bottom - range, right - range, bottom);
        range++;
      }

      if (bottomRight == null) {
        throw PatternException.create();
      }

      // Arguments are, by search position: bottom-right, bottom-left, top-right and top-left hits.
      return offsetCorners(bottomRight, bottomMid, midRight, topRight);
    }

    throw PatternException.create();
  }

  /**
   * 以 (x, y) 为中心的初始检测区域
   *
   * @param image          bit 矩阵
   * @param initSize       初始大小
   * @param x              中心 x
   * @param y              中心 y
   */
  public PatternLocator(BitMatrix image, int initSize, int x, int y) throws PatternException {
    this.image = image;
    height = image.getHeight();
    width = image.getWidth();
    // Integer halving makes an odd initSize such as 11 give the same box as 10.
    int halfSize = initSize / 2;
    this.left = x - halfSize;
    this.right = x + halfSize;
    this.top = y - halfSize;
    this.bottom = y + halfSize;

    // The starting box must lie fully inside the image, or construction fails.
    if (top < 0 || left < 0 || bottom >= height || right >= width) {
      throw PatternException.create();
    }
  }
}
