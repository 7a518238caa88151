/*
 * Reports a write's outcome: the data on success, else a BleException.
 */
package app.ble.callback;

import app.ble.exception.BleException;

public abstract class WriteCallback extends BleCallback {

    public abstract void onWriteSuccess(byte[] data);

    public abstract void onWriteFailure(BleException exception);
}
