/*
 * Gathers the GATT service, characteristic and descriptor UUIDs that BleDeviceManager compares
 * against, and declares two callbacks. Several constants hold the same value under different
 * names, so equals treats them as one. As interface fields they are implicitly public static
 * final, and TabletDriverCallback inherits both the constants and the callbacks.
 */
package app.ble.gatt2;

import java.util.UUID;

/**
 * UUID 常量集中管理
 */
public interface BleUuids {

    /**
     * The 16-bit UUIDs here follow the Bluetooth base UUID form
     * 0000xxxx-0000-1000-8000-00805f9b34fb.
     */
    UUID serviceFfe0 = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2902 is the standard client characteristic configuration descriptor, which setNotification
     * writes to enable notifications.
     */
    UUID clientConfigDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    UUID charUuid00000003 = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");
    UUID charUuid00000002 = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");


    /**
     * Has the same value as serviceFfe0.
     */
    UUID serviceFfe0Secondary = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    UUID charFfe1 = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Has the same value as charUuid00000002, as does charUuid00000002Third.
     */
    UUID charUuid00000002Alt = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");



    UUID serviceFff0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    UUID charFff1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    UUID charFff2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");



    UUID serviceFfe0Tertiary = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    UUID charUuid00000002Third = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");
    UUID charUuid00000003Alt = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");
    UUID charUuid00000001 = UUID.fromString("00000001-0000-1000-8000-00805f9b34fb");



    /**
     * Computed once when the interface is initialized; handleServices compares only its first
     * eight characters.
     */
    UUID nusServiceUuid =createNusServiceUuid();

    /**
     * Returns the 6e400001 UUID.
     */
    static UUID createNusServiceUuid() {
        return UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    }

    UUID nusTxUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    UUID nusRxUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");

    UUID vendorService = UUID.fromString("69400001-b5a3-f393-e0a9-e50e24dcca9e");
    UUID vendorCharNotify = UUID.fromString("69400003-b5a3-f393-e0a9-e50e24dcca99");
    UUID vendorCharWrite = UUID.fromString("69400002-b5a3-f393-e0a9-e50e24dcca99");

    /**
     * The write service and characteristic of each connect state (BleDeviceManager's
     * deviceSwitchNum), and the characteristics of the state-4 handshake.
     */
    UUID DEFAULT_SERVICE_UUID = serviceFfe0;
    UUID DEFAULT_WRITE_UUID = charUuid00000002;
    UUID STATE2_SERVICE_UUID = serviceFfe0Secondary;
    UUID STATE2_WRITE_UUID = charUuid00000002Alt;
    UUID STATE3_SERVICE_UUID = serviceFff0;
    UUID STATE3_WRITE_UUID = charFff2;
    UUID STATE4_SERVICE_UUID = serviceFfe0Tertiary;
    UUID STATE4_WRITE_UUID = charUuid00000002Third;
    UUID STATE4_NOTIFY_UUID = charUuid00000003Alt;
    UUID STATE5_SERVICE_UUID = nusServiceUuid;
    UUID STATE5_WRITE_UUID = nusRxUuid;
    UUID STATE6_SERVICE_UUID = vendorService;
    UUID STATE6_WRITE_UUID = vendorCharWrite;
    UUID SERVICE_UUID = serviceFfe0Tertiary;
    UUID CONNECT_CHARACTERISTIC = charUuid00000001;
    UUID WRITE_CHARACTERISTIC = charUuid00000002Third;
    UUID NOTIFY_CHARACTERISTIC = charUuid00000003Alt;

    /**
     * BleDeviceManager sends 9 when adaptation succeeded, -9 when it did not, and -4 just before a
     * close.
     */
    void onStatus(int status);

    /**
     * Receives free-text progress and failure messages from setNotification.
     */
    void onMessage(String msg);

}
