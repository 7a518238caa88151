/*
 * Converts between byte arrays and hex text: each byte becomes two lowercase digits, optionally
 * space-separated, and hex text is parsed two characters per byte.
 */
package app.ble.util;

public class BleByteUtils {

    public static String bytesToHex(byte[] bytes){
        return bytesToHexSpaced(bytes,false);
    }

    public static String bytesToHexSpaced(byte[] bytes,boolean sout) {
        // Null or empty input gives null, not an empty string.
        if (bytes == null || bytes.length < 0x1){
            return null;
        }
        StringBuilder temp = new StringBuilder();
        String result;
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a signed byte such as -1 into 255, so it prints as "ff".
            result = Integer.toHexString(bytes[i] & 0xFF);
            if (result.length() == 1) {
                result = '0' + result;
            }
            temp.append(result);
            if (sout){
                temp.append(" ");
            }
        }
        // trim drops the space left after the last byte when sout is true.
        return temp.toString().trim();
    }

    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.equals("")){
            return null;
        }
        hex = hex.trim().toUpperCase();
        // An odd length drops the last digit, e.g. "ABC" gives one byte, 0xAB.
        int length = hex.length() / 2;
        char[] hexChars = hex.toCharArray();
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            result[i] = (byte) (charToByte(hexChars[pos]) << 4 |
                (charToByte(hexChars[pos + 1])));
        }
        return result;
    }

    public static byte charToByte(char c) {
        // A digit's index in the alphabet is its value, so 'A' maps to 10.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
}
