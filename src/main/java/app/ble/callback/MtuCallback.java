/*
 * Reports an MTU change with its new size, or failure as a BleException.
 */
package app.ble.callback;

import app.ble.exception.BleException;

public abstract class MtuCallback extends BleCallback {

    public abstract void onMtuFailure(BleException exception);

    public abstract void onMtuChanged(int mtu);
}
