/*
 * Declares notification hooks: start, failure as a BleException, and each incoming data array.
 */
package app.ble.callback;

import app.ble.exception.BleException;

public abstract class NotifyCallback extends BleCallback {

    public abstract void onStartNotify();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onNotifyData(byte[] data);
}
