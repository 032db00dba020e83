/*
 * A plain holder for the pixel sizes and colours the histogram drawing reads. Nothing here
 * computes them, so every int field stays 0 until a caller fills it.
 */
package app.health.model;

import com.tortavia.cling.R;

/**
 * Sizes of the health-challenge histogram, computed by HealthChallengeActivity for its bars.
 */
public class ChartConfig {
    public int barWidth;
    public int chartHeight;
    public float ratio;
    public int cellWidth;
    public int topOffset;
    public int innerWidth;
    public int innerHeight;
    public int lineStart;
    public int lineEnd;
    /** Gradient start and end colour of the ring of each level: beginner, normal, active, highly active. */
    public int[][] colorPairs = {
            {R.color.cling_common_get_level_bar_color_id, R.color.cling_common_get_level_color_id},
            {R.color.cling_common_get_level_bar_color_id_2, R.color.cling_common_get_level_color_id_2},
            {R.color.cling_common_get_level_bar_color_id_3, R.color.cling_common_get_level_color_id_3},
            {R.color.cling_common_get_level_bar_color_id_4, R.color.cling_common_get_level_color_id_4}};
    /**
     * One entry per level, matched by index to the four rows of colorPairs.
     */
    public int[] levels = new int[4];
}
