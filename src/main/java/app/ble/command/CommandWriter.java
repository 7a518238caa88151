package app.ble.command;

import app.ble.gatt2.BleUuids;

/**
 * Receives what the tablet's frames carry: pen data, key events, max values, name, error data and
 * barcodes, besides the BleUuids status and message callbacks.
 */
public interface CommandWriter extends BleUuids {
    void onPenData(byte button, int x, int y, short pressure);
    void onKeyEvent(byte button, int x, int y);
    void onMaxValues(int maxScreenPressure, int maxScreenTiltX, int maxScreenTiltY,
                     int maxScreenPositionX, int maxScreenPositionY);
    void onDeviceName(String deviceName);
    void onErrorData(String errorData);
    void onBarCode(String barCode);
}
