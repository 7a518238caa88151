/*
 * Holds one mutable static flag, reconnectEnabled, which starts as true.
 */
package app.ble.gatt.connect;

public class BleConfig {

    public static boolean reconnectEnabled = true;

}
