/*
 * Opens the connection-setup chain: when a connection succeeds, it looks up the connect
 * characteristic in the handler's service and subscribes to its notifications with an
 * InitNotifyCallback, which carries the chain on. The BleGattHandler passed in is shared by every
 * later step, which reads its gatt, init bytes and command strings and sets its flags.
 */
package app.ble.command;

import app.ble.gatt2.BleUuids;
import app.ble.gatt.connect.BleDeviceManager;
import app.ble.callback.BleConnectCallback;
import app.ble.exception.BleException;
import app.ble.log.AppLog;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.ixreno.support.entity.BleDevice;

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
    public void onConnectFailure(BleDevice bleDevice, BleException exception) {
        AppLog.getInstance().info("initBle onConnectFail exception : " + exception.toString());

        // Clears the write flag that InitWriteCallback sets once the init bytes are written.
        gattHandler.writeFlag = false;
    }

    @Override
    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {

        // Checks the handler's own gatt rather than the gatt argument, and uses it for the service
        // lookup.
        if (gattHandler.callback != null && gattHandler.gatt != null) {

            BluetoothGattService service = gattHandler.gatt.getService(BleUuids.SERVICE_UUID);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.CONNECT_CHARACTERISTIC);
            AppLog.getInstance().debug("initBle onConnectSuccess characteristic : "+ characteristic+",service : "+ service);

            BleDeviceManager.getInstance().notifyCharacteristic(bleDevice, characteristic.getService().getUuid().toString(), characteristic.getUuid().toString(), new InitNotifyCallback(this,service, bleDevice, characteristic));

        } else {
            AppLog.getInstance().info("error!");
        }

    }

    @Override
    public void onDisconnected(boolean flag, BleDevice bleDevice, BluetoothGatt gatt, int status) {
        AppLog.getInstance().info("initBle onDisConnected");
    }

}
