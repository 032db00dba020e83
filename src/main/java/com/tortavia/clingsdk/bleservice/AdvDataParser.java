/*
 * Reads Bluetooth LE advertising payloads, which are a run of fields, each made of a length byte,
 * a type byte and length-1 data bytes. Both static methods walk that layout with a little-endian
 * ByteBuffer. They stop at a zero length, at a field that runs past the end, or when fewer than
 * three bytes are left. parseAdvData collects service UUIDs and the complete local name, and
 * extractManufacturerData returns the data of the first 0xFF field.
 */
package com.tortavia.clingsdk.bleservice;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class AdvDataParser {

    public static class ParsedAdvData {

        private List serviceUuids;
        private String localName;

        public String getLocalName() {
            return localName;
        }


        public ParsedAdvData(List serviceUuids, String localName) {
            this.serviceUuids = serviceUuids;
            this.localName = localName;
        }

    }

    public static ParsedAdvData parseAdvData(byte[] advData){
        List<UUID> uuids = new ArrayList<>();
        String completeLocalName = null;

        if(advData == null)
            return new ParsedAdvData(uuids, null);

        ByteBuffer buf = ByteBuffer.wrap(advData).order(ByteOrder.LITTLE_ENDIAN);
        while (buf.remaining() > 2) {
            // length counts the type byte as well
            int length = buf.get() & 0xFF;
            if (length == 0) break;

            byte type = buf.get();
            // Stops before a field whose data would run past the array, so the reads below never
            // underflow the buffer.
            if (length - 1 > buf.remaining()) break;
            switch (type) {
                case 0x02:
                case 0x03: // Lists of 16-bit UUIDs
                    while (length > 2) {
                        // Each 16-bit UUID is read little-endian and placed into the Bluetooth
                        // base UUID: bytes 0D 18 give 0x180D and so
                        // 0000180d-0000-1000-8000-00805f9b34fb. With length 5 the loop runs twice,
                        // since length goes 5, 3, 1.
                        uuids.add(UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", buf.getShort())));
                        length -= 2;
                    }
                    break;

                case 0x06:
                case 0x07: // Lists of 128-bit UUIDs
                    while (length > 16) {
                        // The 16 bytes are stored least significant first, so the first long read
                        // is the low half.
                        long lsb = buf.getLong();
                        long msb = buf.getLong();
                        uuids.add(new UUID(msb, lsb));
                        length -= 16;
                    }
                    break;

                case 0x09: // Complete local name
                    byte[] str = new byte[length - 1];
                    buf.get(str);
                    try {
                        completeLocalName = new String(str, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    // skip
                    ((Buffer) buf).position(buf.position() + length - 1);
                    break;
            }
        }

        return new ParsedAdvData(uuids, completeLocalName);
    }

    public static byte[] extractManufacturerData(byte[] advData){
        if(advData == null)
            return null;

        byte[] retData = null;

        ByteBuffer buf = ByteBuffer.wrap(advData).order(ByteOrder.LITTLE_ENDIAN);
        while (buf.remaining() > 2) {
            int length = buf.get() & 0xFF;
            if (length == 0)
                break;

            byte type = buf.get();
            length -= 1;
            if (length > buf.remaining())
                break;
            if(type == (byte)0xFF){
                retData = new byte[length];
                // Copies only the data after the type byte and then stops at this first match, so
                // later 0xFF fields are ignored; null means no such field was found.
                buf.get(retData);
                break;
            }else{
                // skip
                ((Buffer) buf).position(buf.position() + length);
            }
        }

        return retData;
    }

}
