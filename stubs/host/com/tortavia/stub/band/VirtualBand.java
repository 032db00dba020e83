/*
 * Stand-in for the wrist band, not the device: a Bluetooth LE peripheral on Robolectric's shadows
 * with the band's GATT service FFE0 (notify FFE1-FFE4, write FFE5-FFE8, FFE9), speaking the made-up
 * BandLink messages with ShadowClingBleControl, the stand-in of the missing native SDK.
 * Its answers come from what the app sent and from the clock: identity from its address, binding
 * states 5 -> 4 -> 3 with an AES-sealed device code that the app must seal back, minute records of
 * the minutes gone by since its last sync, day totals over those records, every setting and
 * reminder the app pushes (kept for reading back), a firmware image checked by CRC.
 */
package com.tortavia.stub.band;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class VirtualBand extends VirtualPeripheral {
    public static final UUID SERVICE = uuid16(0xFFE0);
    public static final UUID RX0 = uuid16(0xFFE1);
    /** The first minutes a new band holds, so that a first sync has something to bring. */
    public static final int FIRST_SYNC_MINUTES = 90;

    public final String clingId;
    public String softwareVersion = "1.310";
    public final String modelNumber = "CLING-B";
    public int bindingState = 5;
    public int bondUserId = -1;
    /** Every setting and reminder the app pushed, by kind ("pill0", "config", "weather1", "language", ...). */
    public final Map<String, Map<String, String>> settings = new LinkedHashMap<>();
    public final List<String> received = new ArrayList<>();
    private final long madeAt = System.currentTimeMillis() / 1000;
    private long syncedUpTo = madeAt - FIRST_SYNC_MINUTES * 60;
    private String deviceCode;
    private final BandLink.Reader reader = new BandLink.Reader();
    private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private int dayKey = -1;
    private final int[] day = new int[6];

    public VirtualBand(String name, String address) {
        super(name, address);
        clingId = String.format("%08X", address.replace(":", "").hashCode());
        for (int i = 0; i < 4; i++) {
            add(SERVICE, uuid16(0xFFE1 + i), BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    | BluetoothGattCharacteristic.PROPERTY_READ);
        }
        for (int i = 0; i < 4; i++) {
            add(SERVICE, uuid16(0xFFE5 + i), BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        }
        add(SERVICE, uuid16(0xFFE9), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    /** The AES key both sides derive from the band's id; the SDK hands it out as the auth token code key. */
    static String codeKey(String clingId) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(("cling-band:" + clingId).getBytes(StandardCharsets.US_ASCII));
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                b.append(String.format("%02X", d[i]));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int battery() {
        long hours = (System.currentTimeMillis() / 1000 - madeAt) / 3600;
        return (int) Math.max(5, 96 - hours);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        String m = reader.push(value, 0);
        if (m != null) {
            received.add(m);
            later(() -> handle(m));
        }
    }

    private void send(String message) {
        if (isConnected()) {
            for (byte[] p : BandLink.frame(message)) {
                notify(RX0, p);
            }
        }
    }

    private String info() {
        return BandLink.message("INFO", "clingId", clingId, "modelNumber", modelNumber, "softwareVersion", softwareVersion,
                "touchVersion", "1.0", "radioVersion", "4.2", "batteryLevel", battery(), "bondUserID", bondUserId,
                "bindingState", bindingState, "mac", address.replace(":", ""), "valid_mac", 1,
                "minuteFileNum", (System.currentTimeMillis() / 1000 - syncedUpTo) / 60 > 0 ? 1 : 0);
    }

    private void handle(String m) {
        Map<String, String> f = BandLink.fields(m);
        switch (BandLink.op(m)) {
            case "HELLO":
            case "INFO?":
                send(info());
                break;
            case "BIND":
                bindingState = 4;
                deviceCode = String.format("%s%012d", clingId, System.currentTimeMillis() % 1000000000000L);
                send(BandLink.message("BINDING", "bindingState", 4, "deviceID", clingId, "token",
                        seal(deviceCode.substring(0, 10)) + "," + seal(deviceCode.substring(10, 20))));
                break;
            case "AUTH":
                int uid = bindingState == 4 ? checkAuth(f.get("code")) : -1;
                // the band takes a moment to confirm the binding, as a tap on it would
                later(() -> {
                    if (uid >= 0) {
                        bindingState = 3;
                        bondUserId = uid;
                        send(BandLink.message("BOUND", "bindingState", 3, "bondUserID", uid));
                    } else {
                        bindingState = 5;
                        send(BandLink.message("BINDFAIL", "bindingState", 5));
                    }
                }, 1000);
                break;
            case "UNBIND":
                bindingState = 5;
                bondUserId = -1;
                send(BandLink.message("UNBOUND", "bindingState", 5));
                break;
            case "SYNC":
                sync();
                break;
            case "FORMAT":
                syncedUpTo = System.currentTimeMillis() / 1000;
                send(BandLink.message("ACK", "kind", "format"));
                break;
            case "FW":
                firmware.reset();
                send(BandLink.message("FWACK", "n", 0));
                break;
            case "FWD":
                firmware.writeBytes(Base64.getDecoder().decode(f.get("b")));
                send(BandLink.message("FWACK", "n", firmware.size()));
                break;
            case "FWEND":
                byte[] image = firmware.toByteArray();
                CRC32 crc = new CRC32();
                crc.update(image);
                if (image.length == Integer.parseInt(f.get("size")) && crc.getValue() == Long.parseLong(f.get("crc"))) {
                    // an image carries its version in its first four bytes, little-endian (1320 is 1.320)
                    int ver = (image[0] & 0xFF) | (image[1] & 0xFF) << 8 | (image[2] & 0xFF) << 16 | (image[3] & 0xFF) << 24;
                    softwareVersion = String.format("%d.%03d", ver / 1000, ver % 1000);
                    send(BandLink.message("FWOK", "softwareVersion", softwareVersion));
                } else {
                    send(BandLink.message("FWBAD", "n", image.length));
                }
                break;
            case "FILE":
                settings.put("file", f);
                send(BandLink.message("FILEOK", "url", f.get("url")));
                break;
            case "SET":
                if (f.containsKey("clear")) {
                    // a cleared list (pill, reminder, ...) drops its slots: kind0, kind1, ...
                    settings.keySet().removeIf(k -> k.matches(f.get("kind") + "\\d+"));
                } else {
                    settings.put(f.get("kind"), f);
                }
                send(BandLink.message("ACK", "kind", f.get("kind")));
                break;
            default:
                send(BandLink.message("NAK", "op", BandLink.op(m)));
        }
    }

    /** The user id the app sealed into the binding code, or -1 when it does not carry this band's code. */
    private int checkAuth(String code) {
        String[] parts = code == null ? new String[0] : code.split(",");
        if (parts.length < 3) {
            return -1;
        }
        String a = open(parts[0]);
        String b = open(parts[1]);
        String c = open(parts[2]);
        if (a == null || b == null || c == null || !(a.startsWith(deviceCode.substring(0, 10) + ",")
                && b.startsWith(deviceCode.substring(10, 20) + ","))) {
            return -1;
        }
        try {
            return Integer.parseInt(c.substring(0, c.indexOf(',')));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private String seal(String text) {
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/ISO10126Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(codeKey(clingId).getBytes(StandardCharsets.US_ASCII), "AES"));
            StringBuilder hex = new StringBuilder();
            for (byte x : aes.doFinal(text.getBytes(StandardCharsets.US_ASCII))) {
                hex.append(String.format("%02X", x));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String open(String hex) {
        try {
            byte[] raw = new byte[hex.length() / 2];
            for (int i = 0; i < raw.length; i++) {
                raw[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher aes = Cipher.getInstance("AES/ECB/ISO10126Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(codeKey(clingId).getBytes(StandardCharsets.US_ASCII), "AES"));
            return new String(aes.doFinal(raw), StandardCharsets.US_ASCII);
        } catch (Exception e) {
            return null;
        }
    }

    /** Sends one record per minute gone by since the last sync, then the day totals. */
    private void sync() {
        long now = System.currentTimeMillis() / 1000 / 60 * 60;
        List<String> minutes = new ArrayList<>();
        for (long t = syncedUpTo / 60 * 60 + 60; t <= now; t += 60) {
            minutes.add(minute(t));
        }
        syncedUpTo = now;
        send(BandLink.message("SYNC", "total", minutes.size()));
        for (String m : minutes) {
            send(m);
        }
        send(BandLink.message("DAY", "epoch", now, "steps", day[0], "distance", day[1], "caloriesActive", day[2],
                "caloriesIdle", day[3], "sleepLightSeconds", day[4] / 2, "sleepSoundSeconds", day[4] - day[4] / 2,
                "heartRate", day[5], "skinTempeature", 338));
        send(BandLink.message("END", "total", minutes.size()));
    }

    /** The record of one minute: asleep at night, walking in bursts by day, a pulse to match; adds it to today's totals. */
    private String minute(long epoch) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(epoch * 1000);
        int key = c.get(Calendar.YEAR) * 400 + c.get(Calendar.DAY_OF_YEAR);
        if (key != dayKey) {
            dayKey = key;
            java.util.Arrays.fill(day, 0);
        }
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        boolean asleep = hour < 6;
        int walking = asleep ? 0 : (min % 10 < 4 ? 60 + (min * 7) % 40 : 0);
        int running = !asleep && hour >= 18 && hour < 19 && min < 20 ? 150 : 0;
        int steps = walking + running;
        int distance = steps * 3 / 4;
        double calories = 1.1 + steps * 0.04;
        int heart = asleep ? 55 + min % 5 : 68 + steps / 4;
        day[0] += steps;
        day[1] += distance;
        day[2] += (int) Math.round(steps * 0.04);
        day[3] += 1;
        day[4] += asleep ? 60 : 0;
        day[5] = heart;
        return BandLink.message("MIN", "epoch", epoch, "walking", walking, "running", running, "calories", calories,
                "distance", distance, "sleepSeconds", asleep ? 60 : 0, "sleepState", asleep ? (min % 30 < 12 ? 3 : 2) : 0,
                "heartRate", heart, "skinTemperature", asleep ? 34.6 : 33.8, "skinTouch", 1, "acttype", running > 0 ? 2 : walking > 0 ? 1 : 0,
                "spo2", 97, "entries", 1);
    }
}
