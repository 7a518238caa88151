/*
 * Extends the platform GATT callback with four abstract connection hooks: start, failure with a
 * BleException, success with the gatt and status, and disconnect with an isActiveDisconnect flag.
 */
package app.ble.callback;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Build;

import com.ixreno.support.entity.BleDevice;

import app.ble.exception.BleException;

/**
 * TargetApi only tells lint that API 18 calls are intended here; it adds no runtime version check.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BleConnectCallback extends BluetoothGattCallback {

    public abstract void onStartConnect();

    public abstract void onConnectFailure(BleDevice bleDevice, BleException exception);

    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    public abstract void onDisconnected(boolean isActiveDisconnect,BleDevice device, BluetoothGatt gatt, int status);
}
