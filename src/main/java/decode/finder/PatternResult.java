/*
 * Holds a decoded finder value, its start/end array (stored as given, not copied) and two points
 * built from x and y, each paired with rowNumber; equality and hashing depend on value alone.
 */
package decode.finder;

import scanning.ScanPoint;

/**
 * finder模式的结果：值、起止位置和结果点
 */
public final class PatternResult {
    private final ScanPoint[] resultPoints;
    private final int[] startEnd;
    private final int value;

    public PatternResult(int value, int[] startEnd, int x, int y, int rowNumber) {
        this.value = value;
        this.startEnd = startEnd;
        this.resultPoints = new ScanPoint[]{
                new ScanPoint(x, (float) rowNumber),
                new ScanPoint(y, (float) rowNumber)
        };
    }

    public ScanPoint[] getResultPoints() {
        return resultPoints;
    }

    public int[] getStartEnd() {
        return startEnd;
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PatternResult)) {
            return false;
        }
        PatternResult that = (PatternResult) o;
        // Only value is compared, so results with the same value at different positions are equal
        // and hash alike.
        return this.value == that.value;
    }

    @Override
    public int hashCode() {
        return value;
    }

}
