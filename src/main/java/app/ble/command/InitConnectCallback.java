package app.ble.command;

import tablet.sdk.app.ble.BleUuids;
import tablet.sdk.app.bluetooth.BleDeviceManager;
import tablet.sdk.app.bluetooth.callback.BleConnectCallback;
import tablet.sdk.app.bluetooth.exception.BleException;
import tablet.sdk.app.log.AppLog;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.ixreno.support.fastble.data.BleDevice;

/**
 * Starts the BLE handshake: connect, then enable notify on the connect characteristic.
 */
public class InitConnectCallback extends BleConnectCallback {
    public final BleGattHandler gattHandler;
    public InitConnectCallback(BleGattHandler bleGattHandler) {
        gattHandler = bleGattHandler;
    }
    @Override
    public void onStartConnect() {

        AppLog.getInstance().info("initBle onStartConnect");
    }

    @Override
    public void onConnectFail(BleDevice bleDevice, BleException exception) {
        AppLog.getInstance().info("initBle onConnectFail exception : " + exception.toString());

        // A failed connection clears the write flag, so no commands are sent.
        BleGattHandler.setWriteFlag(gattHandler,false);
    }

    @Override
    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {

        if (BleGattHandler.getCallback(gattHandler) != null && BleGattHandler.getGatt(gattHandler) != null) {

            // getService or getCharacteristic may return null, and either would throw here.
            BluetoothGattService service = BleGattHandler.getGatt(gattHandler).getService(BleUuids.SERVICE_UUID);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.CONNECT_CHARACTERISTIC);
            AppLog.getInstance().debug("initBle onConnectSuccess characteristic : "+ characteristic+",service : "+ service);

            // InitNotifyCallback keeps the service so the next step can find the write
            // characteristic.
            BleDeviceManager.getInstance().notifyCharacteristic(bleDevice, characteristic.getService().getUuid().toString(), characteristic.getUuid().toString(), new InitNotifyCallback(this,service, bleDevice, characteristic));

        } else {
            AppLog.getInstance().info("error!");
        }

    }

    @Override
    public void onDisConnected(boolean flag, BleDevice bleDevice, BluetoothGatt gatt, int status) {
        AppLog.getInstance().info("initBle onDisConnected");
    }

}
