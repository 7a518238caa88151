/*
 * Adds onGattReady to the BleUuids constants and callbacks, forming the listener type
 * BleDeviceManager reports to.
 */
package app.ble.gatt.connect;

import android.bluetooth.BluetoothGatt;

import app.ble.gatt2.BleUuids;

public interface TabletDriverCallback extends BleUuids {

    void onGattReady(BluetoothGatt gatt);
}
