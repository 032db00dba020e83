/*
 * Mutable point placement: a point that starts at (0, 0), plus X and Y paddings that start at 0.
 */
package app.health.model;

import android.graphics.Point;

/**
 * 定义点配置:
 */
public class PointConfig {

    public Point point;     // 点坐标
    public int paddingX;
    public int paddingY;

    public PointConfig() {
        point = new Point();
    }
}
