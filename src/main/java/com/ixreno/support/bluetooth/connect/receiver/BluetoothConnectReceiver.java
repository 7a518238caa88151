/*
 * Answers pairing-request broadcasts by giving a fixed PIN through BluetoothReflect and then
 * aborting the broadcast, but only when the device is not yet bonded and equals the device held by
 * the shared UgBleFactory instance.
 */
package com.ixreno.support.bluetooth.connect.receiver;

import app.ble.log.AppLog;
import app.ble.log.LogUtils;
import app.util.BluetoothReflect;

import com.ixreno.support.UgBleFactory;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

/**
 * 蓝牙配对广播监听，在此可以做默认的pin码设置，使配对能够自动完成
 * Only the tablet that the SDK connects is answered; any other device's request goes on to the user.
 */
public class BluetoothConnectReceiver extends BroadcastReceiver {
    /**
     * This public, mutable PIN is read on each request, so a change applies to the next pairing.
     */
    public String pairingPin="111111";
    @Override
    public void onReceive(Context context, Intent intent) {
        // 获取到配对的远程设备
        if(Objects.requireNonNull(intent.getAction()).equals(BluetoothDevice.ACTION_PAIRING_REQUEST)){
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Static shared instance; if it is still null, the request is ignored.
            UgBleFactory factory = UgBleFactory.mUgBleFactory;
            // 判断是否在配对
            if (device.getBondState() != BluetoothDevice.BOND_BONDED && factory != null
                    && device.equals(factory.getBleDevice())) {
                // 配对设备的pin
                try {
                    BluetoothReflect.setPin(device.getClass(), device, pairingPin);
                    AppLog.getInstance().info("BluetoothConnectReceiver  ClsUtils.setPin!");
                    // Reached only after setPin succeeds, so a failed PIN leaves the request in
                    // the broadcast.
                    abortBroadcast();
                } catch (Exception e) {
                    // Failures are logged and swallowed, never rethrown.
                    LogUtils.logWithArgs(BluetoothConnectReceiver.class, "反射异常：" + e);
                    AppLog.getInstance().info("BluetoothConnectReceiver connect error!");
                }
            }
        }
    }
}
