package app.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Receives connection and GATT events, each under the name of the event that calls it.
 */
public interface GattEventListener {
    void onServicesDiscovered();
    void onConnected();
    void onConnectFailure();
    void onDisconnected();
    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);
    void onReadRemoteRssi(int rssi, int status);
}
