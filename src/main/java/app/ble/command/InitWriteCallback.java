package app.ble.command;

import tablet.sdk.app.ble.BleUuids;
import tablet.sdk.app.ble.config.BleConfig;
import tablet.sdk.app.bluetooth.BleDeviceManager;
import tablet.sdk.app.bluetooth.callback.BleNotifyCallback;
import tablet.sdk.app.bluetooth.callback.BleWriteCallback;
import tablet.sdk.app.bluetooth.exception.BleException;
import tablet.sdk.app.bluetooth.utils.BleByteUtils;
import tablet.sdk.app.log.AppLog;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

/**
 * Last handshake step: after the init write, it enables the notify characteristic and sends the
 * init command.
 */
public class InitWriteCallback extends BleWriteCallback {

    public final InitNotifyCallback notifyCallback;
    public InitWriteCallback(InitNotifyCallback initNotifyCallback) {
       notifyCallback = initNotifyCallback;
    }

    @Override
    public void onWriteSuccess(int current, int total, byte[] justWrite) {
        AppLog.getInstance().info("initBle write success, current: " + current
                + " total: " + total
                + " justWrite: " + BleByteUtils.toHexString(justWrite, true));

        // The max and write flags are set before notify is enabled, so later writes are allowed.
        BleGattHandler.setMaxFlag(notifyCallback.connectCallback.gattHandler,true);
        BleGattHandler.setWriteFlag(notifyCallback.connectCallback.gattHandler, true);  //修改写标志位为true


        // Both branches disable notify, so the service count makes no difference.
        if (BleGattHandler.getGatt(notifyCallback.connectCallback.gattHandler).getServices().size() > 4)
        {
            notifyCallback.connectCallback.gattHandler.setNotify(false);
        }
        else
        {
            notifyCallback.connectCallback.gattHandler.setNotify(false);
        }


        BluetoothGattService service = notifyCallback.gattService;
        BluetoothGattCharacteristic characteristic;
        characteristic = service.getCharacteristic(BleUuids.NOTIFY_CHARACTERISTIC);



        BleDeviceManager.getInstance().notifyCharacteristic(notifyCallback.device, notifyCallback.connectCharacteristic.getService().getUuid().toString(), characteristic.getUuid().toString(), new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {

                AppLog.getInstance().info("initBle 03 notify success");


                // BleConfig chooses which init hex string is sent once notify is enabled.
                if (BleConfig.useCommandE)
                {
                    notifyCallback.connectCallback.gattHandler.sendHexString(notifyCallback.connectCallback.gattHandler.initHexE);
                }
                else
                {
                    notifyCallback.connectCallback.gattHandler.sendHexString(notifyCallback.connectCallback.gattHandler.initHexF);
                }
            }

            @Override
            public void onNotifyFail(BleException exception) {
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {


                AppLog.getInstance().debug("n03 onCharacteristicChanged");

            }


        });


    }

    @Override
    public void onWriteFail(BleException exception) {
        AppLog.getInstance().info("initBle write error: "+exception.toString());
    }
}
