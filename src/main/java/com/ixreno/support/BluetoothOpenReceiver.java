/*
 * Tracks the adapter's on/off state from ACTION_STATE_CHANGED broadcasts in the static bluetoothOn
 * flag and drives the UgBleFactory singleton. Turning on creates the singleton if it is absent,
 * and turning off closes its device and releases it.
 */
package com.ixreno.support;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 用来接收蓝牙是否打开
 */
public class BluetoothOpenReceiver extends BroadcastReceiver {

    /**
     * Starts true before any broadcast arrives; of the handled states, only STATE_ON sets it true
     * again.
     */
    public static boolean bluetoothOn = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // A missing extra reads as 0, which matches none of the adapter states and falls
                // to the default branch.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                handleAdapterState(blueState);
                break;

            default:
                break;
        }
    }

    public final void handleAdapterState(int blueState) {
        switch (blueState) {
            case BluetoothAdapter.STATE_TURNING_ON:
                // 蓝牙开启中
                bluetoothOn = false;
                break;
            case BluetoothAdapter.STATE_ON:
                // 蓝牙已开启
                bluetoothOn = true;
                // Called only for its side effect: after closeBleDevice has cleared the singleton,
                // this builds a fresh one.
                UgBleFactory.getInstance();
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                // 蓝牙关闭中
                bluetoothOn = false;
                break;
            case BluetoothAdapter.STATE_OFF:
                // 蓝牙已关闭
                bluetoothOn = false;
                // If no instance exists, getInstance first creates one, and it is then closed at
                // once.
                UgBleFactory.getInstance().closeBleDevice();
                break;
            default:
                break;
        }
    }
}
