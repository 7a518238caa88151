/*
 * Second step of connection setup: once notifications on the connect characteristic start, it
 * writes the handler's initBytes, as hex, to the write characteristic of the same service and
 * passes itself to an InitWriteCallback for the next step. Notify failures and incoming data are
 * only logged.
 */
package app.ble.command;

import app.ble.gatt2.BleUuids;
import app.ble.gatt.connect.BleDeviceManager;
import app.ble.callback.NotifyCallback;
import app.ble.exception.BleException;
import app.ble.util.BleByteUtils;
import app.ble.log.AppLog;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.ixreno.support.entity.BleDevice;

public class InitNotifyCallback extends NotifyCallback {

    /**
     * Kept so the write step can reuse the service, device and connect characteristic found on
     * connect.
     */
    public final BluetoothGattService gattService;
    public final BleDevice device;
    public final BluetoothGattCharacteristic connectCharacteristic;
    public final InitConnectCallback connectCallback;


    public InitNotifyCallback(InitConnectCallback connectCallback,BluetoothGattService service, BleDevice bleDevice, BluetoothGattCharacteristic characteristic) {
        this.connectCallback = connectCallback;
        gattService = service;
        device = bleDevice;
        connectCharacteristic = characteristic;
    }

    @Override
    public void onStartNotify() {
        AppLog.getInstance().info("initBle notify success");

        BluetoothGattCharacteristic inputCharacteristic = gattService.getCharacteristic(BleUuids.WRITE_CHARACTERISTIC);


        // Service and characteristic are addressed by UUID strings, the service UUID being read
        // back from the characteristic itself.
        BleDeviceManager.getInstance().writeCharacteristic(device, inputCharacteristic.getService().getUuid().toString(), inputCharacteristic.getUuid().toString(), BleByteUtils.bytesToHex(connectCallback.gattHandler.initBytes), new InitWriteCallback(this));
    }

    @Override
    public void onNotifyFailure(BleException exception) {
        AppLog.getInstance().info("initBle notify error: " + exception.toString());
    }

    @Override
    public void onNotifyData(byte[] data) {
        AppLog.getInstance().debug("initBle data s : " + BleByteUtils.bytesToHex(data));
    }
}
