package app.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Receives connection and GATT events; the meaning of the type and value arguments in
 * onValueChanged is not defined in this interface.
 */
public interface GattEventListener {
    void onConnected();
    void onDisconnected();
    void onServicesDiscovered();
    void onReady();
    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);
    void onValueChanged(int type, int value);
}
