/*
 * Mutable holder for a chart's value range and start and end indexes, all zero until set.
 */
package app.health.model;

/**
 * 定义图表边界
 */
public class ChartBounds {

    public float minValue;
    public float maxValue;
    public int startIndex;
    public int endIndex;

    public ChartBounds() {

    }
}
