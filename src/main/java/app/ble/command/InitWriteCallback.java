/*
 * Last step of connection setup: after the init bytes are written it raises the handler's
 * isMaxFlag and writeFlag, turns frame rotation off and subscribes to the notify characteristic.
 * When that subscription starts it sends one command string chosen by BleConfig.reconnectEnabled;
 * data arriving on that characteristic is only logged here.
 */
package app.ble.command;

import app.ble.gatt2.BleUuids;
import app.ble.gatt.connect.BleConfig;
import app.ble.gatt.connect.BleDeviceManager;
import app.ble.callback.NotifyCallback;
import app.ble.callback.WriteCallback;
import app.ble.exception.BleException;
import app.ble.util.BleByteUtils;
import app.ble.log.AppLog;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class InitWriteCallback extends WriteCallback {

    public final InitNotifyCallback notifyCallback;
    public InitWriteCallback(InitNotifyCallback initNotifyCallback) {
       notifyCallback = initNotifyCallback;
    }

    @Override
    public void onWriteSuccess(byte[] justWrite) {
        AppLog.getInstance().info("initBle write success, justWrite: " + BleByteUtils.bytesToHexSpaced(justWrite, true));

        notifyCallback.connectCallback.gattHandler.isMaxFlag = true;
        // This is the same flag InitConnectCallback clears when a connection fails.
        notifyCallback.connectCallback.gattHandler.writeFlag = true;  //修改写标志位为true


        // Both branches turn frame rotation off, so the service count makes no difference.
        if (notifyCallback.connectCallback.gattHandler.gatt.getServices().size() > 4)
        {
            notifyCallback.connectCallback.gattHandler.setFramesRotated(false);
        }
        else
        {
            notifyCallback.connectCallback.gattHandler.setFramesRotated(false);
        }


        BluetoothGattService service = notifyCallback.gattService;
        // Looked up in the service found at connect time, the same one that holds the connect
        // characteristic.
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.NOTIFY_CHARACTERISTIC);



        // The service UUID comes from the connect characteristic and the characteristic UUID from
        // the notify characteristic, both from the same gattService.
        BleDeviceManager.getInstance().notifyCharacteristic(notifyCallback.device, notifyCallback.connectCharacteristic.getService().getUuid().toString(), characteristic.getUuid().toString(), new NotifyCallback() {
            @Override
            public void onStartNotify() {

                AppLog.getInstance().info("initBle 03 notify success");


                // writeCommandE is sent with reconnect enabled, writeCommandF otherwise, each
                // through the handler's sendHexString.
                if (BleConfig.reconnectEnabled)
                {
                    notifyCallback.connectCallback.gattHandler.sendHexString(notifyCallback.connectCallback.gattHandler.writeCommandE);
                }
                else
                {
                    notifyCallback.connectCallback.gattHandler.sendHexString(notifyCallback.connectCallback.gattHandler.writeCommandF);
                }
            }

            @Override
            public void onNotifyFailure(BleException exception) {
            }

            @Override
            public void onNotifyData(byte[] data) {


                AppLog.getInstance().debug("n03 onCharacteristicChanged");

            }


        });


    }

    @Override
    public void onWriteFailure(BleException exception) {
        AppLog.getInstance().info("initBle write error: "+exception.toString());
    }
}
