package com.ixreno.support.entity;

import android.bluetooth.BluetoothDevice;

/**
 * A scanned or connected tablet, as the SDK's connection manager keeps it.
 */
public class BleDevice {

    public final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return device == null ? null : device.getAddress();
    }
}
