/*
 * Code 101 error that also keeps the BluetoothGatt and gatt status it is built with; toString puts
 * those before the base code and description.
 */
package app.ble.exception;

import android.bluetooth.BluetoothGatt;

public class GattConnectException extends BleException {
    public int gattStatus;
    public BluetoothGatt bluetoothGatt;

    public GattConnectException(BluetoothGatt bluetoothGatt, int gattStatus) {
        // Code and message match GattException, so the code alone does not tell the two apart.
        super(101, "Gatt Exception Occurred! ");
        this.bluetoothGatt = bluetoothGatt;
        this.gattStatus = gattStatus;
    }

    @Override
    public String toString() {
        return "ConnectException{" +
                "gattStatus=" + gattStatus +
                ", bluetoothGatt=" + bluetoothGatt +
                "} " + super.toString();
    }
}
