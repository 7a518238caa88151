package app.ble.command;

import tablet.sdk.app.ble.BleUuids;
import tablet.sdk.app.bluetooth.BleDeviceManager;
import tablet.sdk.app.bluetooth.callback.BleNotifyCallback;
import tablet.sdk.app.bluetooth.exception.BleException;
import tablet.sdk.app.bluetooth.utils.BleByteUtils;
import tablet.sdk.app.log.AppLog;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.ixreno.support.fastble.data.BleDevice;

/**
 * Second handshake step: once notify is enabled, the init bytes are written.
 */
public class InitNotifyCallback extends BleNotifyCallback {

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
    public void onNotifySuccess() {
        AppLog.getInstance().info("initBle notify success");

        BluetoothGattService service = gattService;
        BluetoothGattCharacteristic inputCharacteristic;
        inputCharacteristic = service.getCharacteristic(BleUuids.WRITE_CHARACTERISTIC);


        // The write result continues the chain in InitWriteCallback.
        BleDeviceManager.getInstance().writeCharacteristic(device, inputCharacteristic.getService().getUuid().toString(), inputCharacteristic.getUuid().toString(), BleByteUtils.toHexString(connectCallback.gattHandler.initBytes), new InitWriteCallback(this));
    }

    @Override
    public void onNotifyFail(BleException exception) {
        AppLog.getInstance().info("initBle notify error: " + exception.toString());
    }

    @Override
    public void onCharacteristicChanged(byte[] data) {
        // Notifications on this characteristic are only logged.
        AppLog.getInstance().debug("initBle data s : " + BleByteUtils.toHexString(data));
    }
}
