/*
 * Pins the pure rules of DisplayUtils that run without Android state: map getters that tolerate
 * missing keys, mixed number types and JSON nulls, unit conversions, number-by-number version
 * comparison, CRC-16 and UTF-8 truncation.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The rules of the utility facade that the screens rest on (no Android state involved). */
public class DisplayUtilsTest {

    @Test
    public void mapGettersCopeWithMissingKeysAndMixedNumberTypes() {
        Map map = new HashMap();
        map.put("gson", 12.0);                  // Gson gives every number as a Double
        map.put("json", 7L);                    // org.json gives Integer or Long
        map.put("id", "12345678901");           // the server sends ids as text
        map.put("empty", "");
        map.put("null", JSONObject.NULL);
        map.put("inner", new LinkedHashMap());
        map.put("list", new LinkedList(Arrays.asList(1, 2)));

        assertEquals(12, (int) DisplayUtils.getInt(map, "gson"));
        assertEquals(7, (int) DisplayUtils.getInteger(map, "json"));
        // The id is text and exceeds the int range (12,345,678,901), so only the long getter can
        // hold it.
        assertEquals(12345678901L, (long) DisplayUtils.getLong(map, "id"));
        assertEquals(12.0, DisplayUtils.getDouble(map, "gson"), 0);
        assertEquals(0, (int) DisplayUtils.getInt(map, "empty"));
        // Empty strings and JSON null both read as 0 instead of throwing.
        assertEquals(0, (int) DisplayUtils.getInt(map, "null"));
        assertEquals(0, (long) DisplayUtils.getLong(map, "missing"));
        assertEquals(0, (int) DisplayUtils.getInteger(null, "gson"));
        // A whole Double is written without its fraction: 12.0 gives "12", not "12.0".
        assertEquals("12", DisplayUtils.getString(map, "gson"));
        assertEquals("7", DisplayUtils.getString(map, "json"));
        assertNull(DisplayUtils.getString(map, "null"));
        assertEquals(0, DisplayUtils.getMap(map, "inner").size());
        // A value of the wrong type gives null, just as a missing key does.
        assertNull(DisplayUtils.getMap(map, "gson"));
        assertEquals(2, DisplayUtils.getList(map, "list").size());
        assertNull(DisplayUtils.getList(map, "missing"));
    }

    @Test
    public void unitsConvertToImperial() {
        // 10 km ÷ 1.609344 = 6.2137 miles; 70 kg × 2.20462 = 154.32 lb; converting to imperial and
        // back must return the original weight within 0.001.
        assertEquals(6.2137, DisplayUtils.kmToMiles(10.0), 1e-4);
        assertEquals(154.32, DisplayUtils.kgToLb(70.0), 0.01);
        assertEquals(70.0f, DisplayUtils.toMetricWeight(DisplayUtils.toImperialWeight(70.0f)), 1e-3f);
        // 5:00 per km is 8:03 per mile
        assertEquals(483, DisplayUtils.toImperialPace(300));
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // Parts compare as numbers, not text: 194 > 20 and 9 < 117. A missing part counts as 0, so
        // "3.117" equals "3.117.0". A null version sorts below "1.0", and an empty one below
        // "0.1".
        assertTrue(DisplayUtils.compareVersion("1.194", "1.20") > 0);
        assertTrue(DisplayUtils.compareVersion("3.9", "3.117") < 0);
        assertEquals(0, DisplayUtils.compareVersion("3.117", "3.117.0"));
        assertTrue(DisplayUtils.compareVersion("1.0", null) > 0);
        assertTrue(DisplayUtils.compareVersion("", "0.1") < 0);
    }

    @Test
    public void checksumAndTextLimitsFollowTheBand() {
        byte[] data = "123456789".getBytes();
        // "123456789" with seed 0xFFFF giving 0x29B1 is the standard check value of the
        // CRC-16/CCITT-FALSE variant.
        assertEquals(0x29B1, DisplayUtils.calcCrc16(data, data.length, 0xFFFF));
        // 3 bytes per character in UTF-8: 7 bytes hold two of them
        assertEquals("日本", DisplayUtils.truncateUtf8("日本語", 7));
    }
}
