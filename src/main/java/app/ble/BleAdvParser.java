/*
 * Decodes a raw BLE advertisement payload into the advertised service UUIDs and the local device
 * name. parse walks the payload as a run of structures, each holding a length byte that counts the
 * type byte plus its data, then the type, then the data, all read little-endian. Both results go
 * into a ParsedData, and a null payload gives an empty list with a null name.
 */
package app.ble;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class BleAdvParser
{
    // Walks the advertisement structures (length, type, data) and collects service UUIDs and the device name.
    public static ParsedData parse(final byte[] array) {
        final List<UUID> list = new ArrayList<UUID>();
        String string = null;
        if (array == null) {
            return new ParsedData(list, null);
        }
        final ByteBuffer order = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN);
        // At least a length, a type and one data byte must remain; a zero length marks padding and
        // ends the walk.
        while (order.remaining() > 2) {
            int b = order.get() & 0xFF;
            if (b == 0x0) {
                break;
            }
            // Stops when the declared length, which covers type and data, would run past the end
            // of the buffer.
            if (b - 1 > order.remaining() - 1) {
                break;
            }
            final byte b2 = order.get();
            if (b2 == 2 || b2 == 3) {
                // Types 2 and 3 carry 16-bit UUIDs: length 5 reads two of them (b=5, then b=3) and
                // stops at b=1, each expanded into the Bluetooth base UUID.
                for (; b >= 3; b -= 2) {
                    list.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", order.getShort())));
                }
            } else if (b2 == 6 || b2 == 7) {
                for (; b >= 17; b -= 16) {
                    // Types 6 and 7 carry 128-bit UUIDs stored least significant half first, one
                    // for every 16 data bytes.
                    final long leastSigBits = order.getLong();
                    final long mostSigBits = order.getLong();
                    list.add(new UUID(mostSigBits, leastSigBits));
                }
            } else if (b2 == 9) {
                // The name is the b-1 bytes after the type, decoded as UTF-8; a later name
                // structure replaces an earlier one.
                final byte[] array2 = new byte[b - 1];
                order.get(array2);
                try {
                    string = new String(array2, "utf-8");
                }
                catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
            } else {
                ((Buffer) order).position(order.position() + b - 1);
            }
        }
        return new ParsedData(list, string);
    }

    public static class ParsedData
    {
        private String name;
        private List uuids;

        public ParsedData(final List uuids, final String name) {
            this.uuids = uuids;
            this.name = name;
        }

        public String getName() {
            return this.name;
        }
    }
}
