package com.valnora.minewtoolsKit.utils;

/**
 * Checks on a lock's advertising data, and hex formatting.
 */
public class SensorUtil {

    /**
     * True for a record of at least 9 bytes whose byte 4 is service data (0x16) and byte 7 the
     * lock type 0xA5.
     */
    public static boolean isMinewLock(byte[] scanRecord) {
        // The length check comes first so that short records give false instead of an index error.
        // The (byte) cast makes 0xA5 comparable with a signed byte.
        return scanRecord.length >= 9 && scanRecord[4] == 0x16 && scanRecord[7] == (byte) 0xA5;
    }

    /**
     * Two lower-case hex digits a byte, so {0x00, 0x02} gives "0002".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // & 0xff hands over 0 to 255, so (byte) 0xA5 gives "a5". An empty array gives "".
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
