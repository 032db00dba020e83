package app.health.model;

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
    public int[][] colorPairs = new int[4][2];
    public int[] levels = new int[4];
}
