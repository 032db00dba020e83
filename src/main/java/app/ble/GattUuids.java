/*
 * Builds full 128-bit UUID strings for the watch service, its FFE1 to FFE9 characteristics and two
 * standard services by inserting 16-bit short forms into the Bluetooth base UUID. It also keeps a
 * name map for the custom ones, and everything is set once in the static initializer.
 */
package app.ble;

import java.util.HashMap;

public abstract class GattUuids
{
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor; unlike the other
     * UUIDs this field is not final.
     */
    public static String descriptorUuid;
    public static final String genericAccessService;
    public static final String genericAttributeService;
    public static final String notifyChar;
    public static final String read0Char;
    public static final String read1Char;
    public static final String read2Char;
    public static final String read3Char;
    /**
     * Keys keep the case of the short form, so 0000FFE1-0000-1000-8000-00805f9b34fb maps to read0.
     */
    private static HashMap uuidNames;
    public static final String watchService;
    public static final String write0Char;
    public static final String write1Char;
    public static final String write2Char;
    public static final String write3Char;
    // The two channel bytes in front of a packet the band library sends: the short UUID of the
    // TX characteristic it goes out on.
    public static final String CHANNEL0_PREFIX = "FFE5";
    public static final String CHANNEL1_PREFIX = "FFE6";
    public static final String CHANNEL2_PREFIX = "FFE7";
    public static final String CHANNEL3_PREFIX = "FFE8";

    static {
        GattUuids.descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";
        watchService = toFullUuid("FFE0");
        // 1800 and 1801 are the standard Generic Access and Generic Attribute services.
        genericAccessService = toFullUuid("1800");
        genericAttributeService = toFullUuid("1801");
        read0Char = toFullUuid("FFE1");
        read1Char = toFullUuid("FFE2");
        read2Char = toFullUuid("FFE3");
        read3Char = toFullUuid("FFE4");
        write0Char = toFullUuid("FFE5");
        write1Char = toFullUuid("FFE6");
        write2Char = toFullUuid("FFE7");
        write3Char = toFullUuid("FFE8");
        notifyChar = toFullUuid("FFE9");
        (GattUuids.uuidNames = new HashMap()).put(GattUuids.watchService, "Cling Watch Service");
        GattUuids.uuidNames.put(GattUuids.read0Char, "read0");
        GattUuids.uuidNames.put(GattUuids.read1Char, "read1");
        GattUuids.uuidNames.put(GattUuids.read2Char, "read2");
        GattUuids.uuidNames.put(GattUuids.read3Char, "read3");
        GattUuids.uuidNames.put(GattUuids.write0Char, "write0");
        GattUuids.uuidNames.put(GattUuids.write1Char, "write1");
        GattUuids.uuidNames.put(GattUuids.write2Char, "write2");
        GattUuids.uuidNames.put(GattUuids.write3Char, "write3");
        GattUuids.uuidNames.put(GattUuids.notifyChar, "notify char");
    }

    /**
     * Inserts the text unchanged in front of the base suffix, so it expects four hex digits: FFE5
     * becomes 0000FFE5-0000-1000-8000-00805f9b34fb.
     */
    public static String toFullUuid(final String s) {
        return String.format("0000%s-0000-1000-8000-00805f9b34fb", s);
    }
}
