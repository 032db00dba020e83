/*
 * Mutable chart marker style: a default color value, a radius of DisplayUtils.dpToPx(7.0F), empty
 * text and a point that starts at (0, 0).
 */
package app.health.model;

import android.graphics.Point;
import app.util.DisplayUtils;

/**
 * 定义图表样式配置.
 */
public class ChartStyleConfig {

    public int color;       // 颜色资源ID
    public int radius;
    public String text;
    public Point point;

    public ChartStyleConfig() {
        color = 2131100235;
        radius = DisplayUtils.dpToPx(7.0F);
        text = "";
        point = new Point();
    }
}
