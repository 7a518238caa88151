/*
 * Holds a static init hook that each BleDeviceManager construction calls once.
 */
package app.ble.gatt2;

public class BleHelper {

    public static void init() {
    }


}
