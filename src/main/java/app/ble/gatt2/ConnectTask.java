/*
 * Receives Android GATT callbacks for one connection and forwards connection, service discovery,
 * notification and RSSI events to a GattEventListener supplied at construction. Characteristic
 * read and write completions are not forwarded; logCharacteristic only logs their values as hex.
 * Descriptor write results are only logged as well. The listener is held in a final field, so
 * every callback reports to the same listener for the object's whole life.
 */
package app.ble.gatt2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import app.ble.gatt.GattEventListener;
import app.ble.log.AppLog;
import app.util.ByteUtils;

import java.util.Arrays;
import java.util.Objects;

/**
 * Passed as the callback when a connection is opened; the platform calls these overrides as GATT
 * events arrive.
 */
public class ConnectTask extends BluetoothGattCallback {

    /**
     * Receives every forwarded event; it is assigned once in the constructor and never replaced.
     */
    public final GattEventListener connectionController;

    /**
     * Only stores and logs the listener; no Bluetooth operation starts here.
     */
    public ConnectTask(GattEventListener connectionController) {
        // Created but never registered
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppLog.getInstance().info("----------BroadcastReceiver---------");
                String action = intent.getAction();
                Bundle bundle = intent.getExtras();
                Object[] obj = Objects.requireNonNull(bundle).keySet().toArray();
                for (int i = 0; i < Objects.requireNonNull(obj).length; i++) {
                    AppLog.getInstance().info(Arrays.toString(obj) + bundle.get(Arrays.toString(obj)));
                }
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    switch (device.getBondState()) {
                        case BluetoothDevice.BOND_NONE:
                            String msg = "   未配对" + "|" + device.getName() + "|" + device.getAddress();
                            AppLog.getInstance().info(msg);
                            break;
                    }
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    switch (device.getBondState()) {
                        case BluetoothDevice.BOND_NONE:
                            AppLog.getInstance().info("BlueToothTestActivity 取消配对");
                            break;
                        case BluetoothDevice.BOND_BONDING:
                            AppLog.getInstance().info("BlueToothTestActivity 正在配对......");
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            AppLog.getInstance().info("BlueToothTestActivity 完成配对");
                            break;
                    }
                }
            }
        };
        this.connectionController = connectionController;
        AppLog.getInstance().info("mGattCallback : " + connectionController);
    }

    /**
     * Logs the raw status and state, then calls exactly one listener method chosen by the
     * combination of newState and status; any state other than connected or disconnected, such as
     * connecting, goes to onConnectFailure.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        AppLog.getInstance().info("onConnectionStateChange..." + "status:" + status + "...newState:" + newState);

        // A null listener ends handling after a log line, so nothing is forwarded for this event.
        if (connectionController == null) {

            AppLog.getInstance().info("error!");
            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connectionController.onConnected();
            } else {
                connectionController.onConnectFailure();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            connectionController.onDisconnected();
        } else {
            connectionController.onConnectFailure();
        }
    }

    /**
     * A GATT_SUCCESS status forwards to the listener's onServicesDiscovered; any other status
     * forwards to its onConnectFailure.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        AppLog.getInstance().info("onServicesDiscovered..." + "status:" + status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            connectionController.onServicesDiscovered();
        } else {
            connectionController.onConnectFailure();
        }
    }

    /**
     * Write completions are only logged, and the status is not inspected.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        AppLog.getInstance().debug("onCharacteristicWrite characteristic : " + characteristic.getUuid());
        logCharacteristic(characteristic, "onCharacteristicWrite");

    }

    /**
     * Read completions are only logged; the value is not passed to the listener.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        AppLog.getInstance().debug("onCharacteristicRead characteristic : " + characteristic.getUuid());
        logCharacteristic(characteristic, "onCharacteristicRead");
    }


    /**
     * Only logs the status, and unlike the other overrides it does not call super.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        AppLog.getInstance().error("onDescriptorWrite status : " + status);
    }

    /**
     * Forwards each notification or indication to the listener, passing the characteristic object
     * that carries the new value.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        AppLog.getInstance().debug("onCharacteristicChanged uuid : " + characteristic.getUuid());
        //Received
        connectionController.onCharacteristicChanged(characteristic);
    }

    /**
     * Passes the RSSI reading and its status to onReadRemoteRssi without checking the status first.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        connectionController.onReadRemoteRssi(rssi, status);
    }


    public void attachContext(@NonNull Context context) {
    }

    public void reset() {
    }

    /**
     * Reads the value currently held on the characteristic and logs it in hex, tagged with the
     * callback name. It is final, so subclasses cannot change how values are logged.
     */
    public final void logCharacteristic(BluetoothGattCharacteristic characteristic, String name) {

        byte[] data = characteristic.getValue();

        AppLog.getInstance().debug("data : " + ByteUtils.bytesToHexString(data) + ",callbackType : " + name);

    }
}
