/*
 * Mutable chart layout settings: a fixed default color value, stroke width 1, and origin and size
 * points that start at (0, 0).
 */
package app.health.model;

import android.graphics.Point;

public class ChartLayoutConfig {

    public int color;           // 颜色资源ID
    public int strokeWidth;
    public Point origin;
    public Point size;

    public ChartLayoutConfig() {
        color = 2131100235;
        strokeWidth = 1;
        origin = new Point();
        size = new Point();
    }
}
