/*
 * Reports a read signal strength value, or a failure as a BleException.
 */
package app.ble.callback;

import app.ble.exception.BleException;

public abstract class RssiCallback extends BleCallback {

    public abstract void onRssiFailure(BleException exception);

    public abstract void onRssiRead(int rssi);
}
