/*
 * Stand-in, not the band's protocol: the framing that the band stand-in (VirtualBand) and the native
 * SDK stand-in (ShadowClingBleControl) use between them over the GATT characteristics. The real wire
 * format is inside the missing native library; this one is made up for the stand-ins.
 * A message is text, "OP k=v;k=v", cut into 20-byte packets: byte 0 is 0x7E (more follows) or 0x7F
 * (last), bytes 1..19 carry UTF-8, the last packet is padded with zeros.
 */
package com.tortavia.stub.band;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BandLink {
    static final int PACKET = 20;
    private static final byte MORE = 0x7E;
    private static final byte LAST = 0x7F;

    private BandLink() {
    }

    static String message(String op, Object... keyValues) {
        StringBuilder b = new StringBuilder(op);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            b.append(i == 0 ? ' ' : ';').append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        return b.toString();
    }

    /** The public instance fields of a device struct as "k=v;k=v". */
    static String fieldsOf(Object struct) {
        StringBuilder b = new StringBuilder();
        for (Field f : struct.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            try {
                Object v = f.get(struct);
                b.append(b.length() == 0 ? "" : ";").append(f.getName()).append('=')
                        .append(String.valueOf(v).replace(';', ',').replace('=', ':'));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return b.toString();
    }

    static String op(String message) {
        int sp = message.indexOf(' ');
        return sp < 0 ? message : message.substring(0, sp);
    }

    static Map<String, String> fields(String message) {
        Map<String, String> out = new LinkedHashMap<>();
        int sp = message.indexOf(' ');
        if (sp < 0) {
            return out;
        }
        for (String kv : message.substring(sp + 1).split(";")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                out.put(kv.substring(0, eq), kv.substring(eq + 1));
            }
        }
        return out;
    }

    static List<byte[]> frame(String message) {
        byte[] text = message.getBytes(StandardCharsets.UTF_8);
        List<byte[]> out = new ArrayList<>();
        for (int at = 0; at < text.length || out.isEmpty(); at += PACKET - 1) {
            byte[] p = new byte[PACKET];
            int n = Math.min(PACKET - 1, text.length - at);
            p[0] = at + n >= text.length ? LAST : MORE;
            System.arraycopy(text, at, p, 1, n);
            out.add(p);
        }
        return out;
    }

    /** Collects packets until a message is whole. */
    static final class Reader {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        /** The message that this packet completes, or null. Packets of another framing are dropped. */
        String push(byte[] packet, int offset) {
            if (packet == null || packet.length <= offset || (packet[offset] != MORE && packet[offset] != LAST)) {
                return null;
            }
            int end = packet.length;
            if (packet[offset] == LAST) {
                while (end > offset + 1 && packet[end - 1] == 0) {
                    end--;
                }
            }
            buf.write(packet, offset + 1, end - offset - 1);
            if (packet[offset] == MORE) {
                return null;
            }
            String m = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            buf.reset();
            return m;
        }
    }
}
