/*
 * Holds mutable static scan settings: a timeout in milliseconds and a default hex string.
 */
package app.ble;

public class ScanConfig {

    public static long timeoutMillis = 15000;


    public static String defaultHexValue = "0480000000000000";
}
