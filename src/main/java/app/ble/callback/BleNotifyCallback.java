/*
 * Declares indicate hooks: start, failure as a BleException, and each received data byte array.
 */
package app.ble.callback;

import app.ble.exception.BleException;

public abstract class BleNotifyCallback extends BleCallback {

    public abstract void onStartIndicate();

    public abstract void onIndicateFailure(BleException exception);

    public abstract void onIndicateData(byte[] data);
}
