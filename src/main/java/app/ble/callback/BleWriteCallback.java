/*
 * Declares read result hooks: success with status, rssi and data, or a BleException failure.
 */
package app.ble.callback;

import app.ble.exception.BleException;

public abstract class BleWriteCallback extends BleCallback {

    public abstract void onReadSuccess(int status, int rssi, byte[] data);

    public abstract void onReadFailure(BleException exception);
}
