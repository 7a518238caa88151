/*
 * Stand-in for the tablet maker's interface library, which no registry serves: the scan callback
 * an app hands to UgBleFactory.startScanAndTime, with the members the SDK calls.
 */
package com.ugee.pentabletinterfacelibrary;

import android.bluetooth.BluetoothDevice;

public interface IHwUgBluetoothSearchCallback {
    void scanStart();

    void onGetBleDevice(BluetoothDevice device, int rssi, byte[] scanRecord);

    void scanEnd();

    void onGetBleFlashFlag(boolean flag);
}
