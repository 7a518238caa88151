package app.ble.command;

import app.ble.gatt2.BleUuids;

/**
 *  input command
 */
public interface CommandWriter extends BleUuids {
    /**
     * Writes a packet header; payloadSize is a short, so a single payload is bounded by the short
     * range.
     */
    void sendPacket(byte cmdId, int address, int totalSize, short payloadSize);
    void sendRequest(byte cmdId, int arg1, int arg2);
    void sendConfig(int version, int width, int height, int areaMode, int pageCount);
    void sendNameCommand(String deviceName);
    void sendTextCommand(String command);
    void sendMessage(String message);
}
