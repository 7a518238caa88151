/*
 * Stand-in for a BLE pen tablet, a device that can't be had here: a plain tablet played on
 * Robolectric's Bluetooth for the tests and the example. It has a name and an address, shows up in
 * a running scan, offers on connection one GATT service (a write characteristic and notify
 * characteristics with their 2902 descriptors), records each write that the SDK makes and sends the
 * frames that it is handed as notifications. It computes nothing of the SDK's.
 */
package standin.tablet;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PenTablet {

    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** One write the SDK made: the service and characteristic it went to, and its bytes. */
    public static final class Write {
        public final UUID service;
        public final UUID characteristic;
        public final byte[] bytes;

        Write(BluetoothGattCharacteristic target) {
            service = target.getService().getUuid();
            characteristic = target.getUuid();
            bytes = target.getValue().clone();
        }
    }

    public final BluetoothDevice device;
    public final BluetoothGattService service;
    public final List<BluetoothGattCharacteristic> notifying = new ArrayList<>();
    public final List<Write> writes = new CopyOnWriteArrayList<>();
    public final List<BluetoothGatt> gatts = new CopyOnWriteArrayList<>();

    /**
     * The frames go out on the last notify characteristic.
     */
    public PenTablet(String name, String address, UUID serviceUuid, UUID writeUuid, UUID... notifyUuids) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : notifyUuids) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            notifying.add(characteristic);
        }
        service.addCharacteristic(new BluetoothGattCharacteristic(writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Advertises once to every running scan. */
    public void advertise(int rssi) {
        for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, rssi, 0L));
        }
    }

    /** A new connection: the tablet answers it on the main looper, as a radio would. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.setGattCallback(new Recorder(shadow.getGattCallback()));
        for (BluetoothGattCharacteristic characteristic : notifying) {
            shadow.allowCharacteristicNotification(characteristic);
        }
        gatts.add(gatt);
        new Handler(Looper.getMainLooper()).post(() -> {
            shadow.addDiscoverableService(service);
            BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            shadow.notifyConnection(device.getAddress());
        });
    }

    /**
     * Once the last open connection has ended, the platform no longer counts the tablet as connected.
     * Robolectric keeps its connected devices in one list that only reset() clears, so the others
     * go back in.
     */
    private void release(BluetoothGatt ended) {
        for (BluetoothGatt gatt : gatts) {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            if (gatt != ended && shadow.isConnected() && !shadow.isClosed()) {
                return;
            }
        }
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        List<BluetoothDevice> connected = manager.getConnectedDevices(BluetoothProfile.GATT);
        ShadowBluetoothManager.reset();
        for (BluetoothDevice other : connected) {
            if (!other.equals(device)) {
                shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, other);
            }
        }
    }

    /** Sends each frame as a notification to every open connection. */
    public void send(byte[]... frames) {
        BluetoothGattCharacteristic characteristic = notifying.get(notifying.size() - 1);
        for (byte[] frame : frames) {
            for (BluetoothGatt gatt : gatts) {
                ShadowBluetoothGatt shadow = Shadow.extract(gatt);
                if (shadow.isConnected() && !shadow.isClosed()) {
                    characteristic.setValue(frame);
                    shadow.getGattCallback().onCharacteristicChanged(gatt, characteristic);
                }
            }
        }
    }

    /** The writes that went to one characteristic, oldest first. */
    public List<byte[]> writesTo(UUID serviceUuid, UUID characteristicUuid) {
        List<byte[]> found = new ArrayList<>();
        for (Write write : writes) {
            if (write.service.equals(serviceUuid) && write.characteristic.equals(characteristicUuid)) {
                found.add(write.bytes);
            }
        }
        return found;
    }

    /** Passes every event on to the SDK's callback, keeping a copy of each write. */
    private final class Recorder extends BluetoothGattCallback {
        private final BluetoothGattCallback sdk;

        Recorder(BluetoothGattCallback sdk) {
            this.sdk = sdk;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                release(gatt);
            }
            sdk.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            sdk.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            writes.add(new Write(characteristic));
            sdk.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            sdk.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            sdk.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            sdk.onCharacteristicChanged(gatt, characteristic);
        }
    }
}
