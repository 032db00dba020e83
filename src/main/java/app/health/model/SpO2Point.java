/*
 * Holds one timestamped pulse-oximetry sample with two values; instances sort by ascending
 * timestamp.
 */
package app.health.model;

/**
 * @brief  脉搏血氧坐标点
 */
public class SpO2Point implements Comparable {

    public long timestamp;        // 时间戳

    public double data1;
    public double data2;

    public SpO2Point() {        }

    /**
     * Returns the timestamp difference: 100 against 40 gives 60, so the later point sorts after. A
     * null argument returns 1, which ranks this point above null.
     */
    public int compareByTimestamp(SpO2Point point) {
        if (point == null) {
            return 1;
        }
        return (int) (timestamp - point.timestamp);
    }

    @Override
    public int compareTo(Object another) {
        return compareByTimestamp((SpO2Point) another);
    }

    @Override
    public String toString() {
        return "SPO2ChartDataModel{" +
                "mlTimeStamp=" + timestamp +
                ", mData1=" + data1 +
                ", mData2=" + data2 +
                '}';
    }
}
