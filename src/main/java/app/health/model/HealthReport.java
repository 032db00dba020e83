/*
 * Groups four HealthMetric entries (entry, basic, active, expert), each parsed from the sub-map of
 * the same key. The no-arg constructor fills all four with zeroed metrics. The map constructor
 * runs parse, which rounds each index and history value to one decimal.
 */
package app.health.model;

import app.util.DisplayUtils;
import java.math.BigDecimal;
import java.util.Map;

public class HealthReport {

    public HealthMetric entry;  // 综合
    public HealthMetric basic;  // 基本
    public HealthMetric active; // 活动
    public HealthMetric expert; // 专业

    public HealthReport() {
        entry = new HealthMetric();
        basic = new HealthMetric();
        active = new HealthMetric();
        expert = new HealthMetric();
    }

    public class HealthMetric {
        public int level = 0;
        public int days = 0;
        public float index = 0;
        public float history;  // 历史指数
        public long lastTime = 0;

        HealthMetric() {
        }

        HealthMetric(Map data) {
            parse(data);
        }

        /**
         * A null map keeps the zero defaults, so the metric stays usable.
         */
        public void parse(Map data) {
            if (data == null) {
                return;
            }
            level = DisplayUtils.getInt(data, "level");
            days = DisplayUtils.getInt(data, "days");

            float value;
            value = DisplayUtils.getFloat(data, "index");
            // new BigDecimal(float) takes the exact binary value before half-up rounding. For
            // example, 2.45f is stored as 2.4500000476..., so it becomes 2.5.
            index = new BigDecimal(value).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

            value = DisplayUtils.getFloat(data, "history");
            history = new BigDecimal(value).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

            lastTime = DisplayUtils.getLong(data, "lasttime");
        }
    }

    public void parse(Map packet) {
        if (packet == null) {
            return;
        }
        Map item;
        item = DisplayUtils.getMap(packet, "entry");
        // Created even when the sub-map is absent; the metric then keeps its zeros.
        entry = new HealthMetric(item);

        item = DisplayUtils.getMap(packet, "basic");
        basic = new HealthMetric(item);

        item = DisplayUtils.getMap(packet, "active");
        active = new HealthMetric(item);

        item = DisplayUtils.getMap(packet, "expert");
        expert = new HealthMetric(item);
    }

    /**
     * This constructor does not pre-fill the metrics the way the no-arg one does, so a null map
     * leaves all four fields null.
     */
    public HealthReport(Map data) {
        parse(data);
    }
}
