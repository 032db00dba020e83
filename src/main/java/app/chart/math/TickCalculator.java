/*
 * Turns a numeric range and a division count into evenly spaced tick values with a rounded step.
 * getTickValues asks computeRange for the first tick, last tick and signed step. computeRange
 * relies on roundNiceStep to snap the raw step to 1, 2, 5 or 10 times a power of ten. Each tick is
 * then passed through the shared NumberFormat to trim floating error.
 */
package app.chart.math;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public abstract class TickCalculator {

    private static final NumberFormat FORMAT = NumberFormat.getNumberInstance();

    /**
     * 计算给定范围的第一个刻度、最后一个刻度和步长.
     * @param min 范围的起点
     * @param max 范围的终点
     * @param divisions 范围的等分数
     * @return 有3个元素的double[]数组，包含第一个刻度、最后一个刻度和步长；起点大于终点时步长为负
     */
    private static double[] computeRange(double min, double max, int divisions) {
        double lower;
        double upper;
        boolean descending;
        // Bounds equal within the tolerance give a zero step; getTickValues then computes 0/0, the
        // NaN casts to 0, and exactly one tick, min, is returned.
        if (Math.abs(min - max) < 1.0000000116860974e-07) {
            return new double[] { min, min, 0 };
        } else if (min > max) {
            lower = max;
            upper = min;
            descending = true;
        } else {
            lower = min;
            upper = max;
            descending = false;
        }
        double step = roundNiceStep(Math.abs(lower - upper) / divisions);
        // Example: min 0, max 7, divisions 5 gives raw step 1.4, rounded to 2, so ticks run from 0
        // to 6; with min 7 and max 0 the result is {6, 0, -2}.
        double from = Math.ceil(lower / step) * step;
        double to = Math.floor(upper / step) * step;
        if (descending) {
            return new double[] { to, from, step * -1.0 };
        }
        return new double[] { from, to, step };
    }

    /**
     * 计算指定范围的所有刻度
     * @param min 范围的起点
     * @param max 范围的终点
     * @param divisions 范围的等分数，不大于0时返回空列表
     *
     * @return 计算出指定范围内的ticks
     */
    public static List getTickValues(double min, double max, int divisions) {
        List ticks = new ArrayList();
        if (divisions > 0) {
            FORMAT.setMaximumFractionDigits(5);
            final double range[] = computeRange(min, max, divisions);
            // Works for both signs of step: {0, 6, 2} gives 6/2+1 = 4 ticks and {6, 0, -2} gives
            // -6/-2+1 = 4, counting down.
            final int count = (int) ((range[1] - range[0]) / range[2]) + 1;
            for (int i = 0; i < count; i++) {
                final double tick = range[0] + i * range[2];
                double value = tick;
                try {
                    // 保留至多5位小数，消除浮点误差
                    value = FORMAT.parse(FORMAT.format(tick)).doubleValue();
                } catch (ParseException ignore) {
                }
                ticks.add(value);
            }
        }
        return ticks;
    }

    /**
     * 把原始间隔取整为1、2、5或10乘以10的幂
     * @param tick 原始间隔
     *
     * @return 取整后的间隔
     */
    private static double roundNiceStep(double tick) {
        final int piece = (int) (Math.floor(Math.log10(tick)));
        double scale = tick * Math.pow(10, -piece);
        // A scale of exactly 1 is kept as is; e.g. 0.037 gives piece -2 and scale 3.7, rounded up
        // to 5, so the step is 0.05.
        if (scale > 5) {
            scale = 10;
        } else if (scale > 2) {
            scale = 5;
        } else if (scale > 1) {
            scale = 2;
        }
        return scale * (Math.pow(10, piece));
    }
}
