/*
 * Converts between byte arrays, hex text, little-endian longs and UTF-8 characters, logging the
 * hex conversions through AppLog. hexStringToBytes splits text into two-character pairs and hands
 * them to hexStringsToBytes, while bytesToHexString builds its text one byte at a time with
 * byteToHex.
 */
package app.util;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import app.ble.log.AppLog;

public class ByteUtils {

    @NonNull
    public static synchronized String bytesToHexString(byte[] bytes) {
        // Null and empty input both end in the NullPointerException below, not in an empty string.
        if (bytes != null && bytes.length > 0) {
            StringBuilder sb = new StringBuilder(bytes.length);
            for (byte aByte : bytes) {
                sb.append(byteToHex(aByte));
            }
            AppLog.getInstance().debug(sb.toString());
            return sb.toString();
        }
        throw new NullPointerException("formatData is null!");
    }

    public static long bytesToLong(byte[] bytes) {
        // Little-endian: bytes[0] is the lowest byte, so {1,0,0,0,0,0,0,0} gives 1 and
        // {0,1,0,0,0,0,0,0} gives 256. The array needs at least eight bytes, and any beyond the
        // eighth are ignored. Masking with 0xff stops negative bytes from sign-extending.
        long ret = (bytes[0] & 0xff)
                | ((long) bytes[1] & 0xff) << 8
                | ((long) bytes[2] & 0xff) << 16
                | ((long) bytes[3] & 0xff) << 24
                | ((long) bytes[4] & 0xff) << 32
                | ((long) bytes[5] & 0xff) << 40
                | ((long) bytes[6] & 0xff) << 48
                | ((long) bytes[7] & 0xff) << 56;
        return ret;
    }

    public static String byteToHex(byte b) {
        // Gives two upper-case digits plus a trailing space, so (byte) -1 becomes "FF " and a
        // whole array reads like "0A FF ".
        return String.format("%02X ", b);
    }

    public static char[] decodeUtf8(byte[] bytes) {
        Charset charset = Charset.forName("UTF-8");
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
        buffer.put(bytes);
        // flip sets the limit to the bytes written and the position to zero, so decode reads
        // exactly the input.
        buffer.flip();

        // Only the decoded characters, not the whole backing buffer, which can be longer.
        return charset.decode(buffer).toString().toCharArray();
    }

    public static byte[] hexStringsToBytes(final String[] hexStrings) {
        byte[] bytes = new byte[hexStrings.length];
        for (int i = 0; i < hexStrings.length; i++) {
            // The parsed int is narrowed to its low eight bits, so "FF" parses to 255 and is
            // stored as -1.
            bytes[i] = (byte) Integer.parseInt(hexStrings[i], 16);
        }
        return bytes;
    }

    public static byte[] hexStringToBytes(String str) {
        AppLog.getInstance().debug("sendOrder bleData : " + str);
        if (str == null || str.equals("")) {
            return null;
        }
        // Reads two characters per byte with no separators, so the length must be even; for
        // example "0AFF" gives {0x0A, (byte) 0xFF}.
        String[] strArray = new String[str.length() / 2];
        int i = 0;
        int j = 0;
        while (i < str.length()) {
            strArray[j] = str.substring(i, i + 2);
            AppLog.getInstance().verbose("strArray[j] : " + strArray[j]);
            i += 2;
            j++;
        }
        byte[] mBytes = hexStringsToBytes(strArray);
        return mBytes;
    }
}
