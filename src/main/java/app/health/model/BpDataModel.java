/*
 * Plain holder for one blood pressure reading; callers set the timestamp, the two values and the
 * level, and toString prints them.
 */
package app.health.model;

public class BpDataModel {

    public long timestamp;  // 血压数据时间戳

    public int bpValue;     // 血压值
    public int bpSubValue;
    public int level;       // 血压水平

    public BpDataModel() {
        // nothing to do
    }

    @Override
    public String toString() {
        return "BPDataModel{" +
                "timestamp=" + timestamp +
                ", bpvalue=" + bpValue + "" + bpSubValue +
                ", level=" + level +
                '}';
    }
}
