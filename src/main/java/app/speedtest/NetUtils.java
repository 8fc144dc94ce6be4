/*
 * Static helpers for hex encoding, MD5 digests, signal-strength buckets and dp-to-pixel
 * conversion.
 */
package app.speedtest;

import android.content.res.Resources;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class NetUtils {
    /**
     * Each byte becomes two lowercase hex digits, high nibble first; the & 255 drops sign
     * extension, so byte -1 gives "ff".
     */
    public static String toHex(byte[] bytes) {
        char[] digits = "0123456789abcdef".toCharArray();
        char[] chars = new char[bytes.length * 2];

        for(int i = 0; i < bytes.length; ++i) {
            int value = bytes[i] & 255;
            chars[i * 2 + 0] = digits[value >>> 4];
            chars[i * 2 + 1] = digits[value & 15];
        }

        return new String(chars);
    }

    /**
     * Buckets dBm in 10 dB steps: -95 gives 0, -75 gives 2, -40 gives 5, and anything above -35
     * gives 0.
     */
    public static int signalToLevel(int signal) {
        return signal <= -90 ? 0 : (signal <= -80 ? 1 : (signal <= -70 ? 2 : (signal <= -60 ? 3 : (signal <= -50 ? 4 : (signal <= -35 ? 5 : 0)))));
    }

    /**
     * Examples: -120 gives 1, -100 gives 3, -85 gives 4; any value above -80 gives 0.
     */
    public static int rssiToLevel(int rssi) {
        return rssi <= -115 ? 1 : (rssi <= -105 ? 2 : (rssi <= -95 ? 3 : (rssi <= -80 ? 4 : 0)));
    }

    /**
     * Uses the system display density and truncates: 3 dp at density 1.5 is 4.5, returned as 4.
     */
    public static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int)(dp * density);
    }

    /**
     * Text is encoded with the platform default charset before hashing, and the 16-byte digest
     * becomes 32 hex characters.
     */
    public static String md5(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(text.getBytes());
        byte[] hash = digest.digest();
        return toHex(hash);
    }
}
