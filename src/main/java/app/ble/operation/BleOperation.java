/*
 * One device's connection in the shared BleDeviceManager. It owns the BluetoothGatt and its own
 * BluetoothGattCallback, retries and times out as the manager's settings say, and hands each GATT
 * result to the callback that asked for it. Timeouts run on the main looper.
 */
package app.ble.operation;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ixreno.support.entity.BleDevice;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.ble.callback.BleConnectCallback;
import app.ble.callback.NotifyCallback;
import app.ble.callback.WriteCallback;
import app.ble.exception.BleException;
import app.ble.exception.CustomException;
import app.ble.exception.GattConnectException;
import app.ble.exception.GattException;
import app.ble.exception.TimeoutException;
import app.ble.gatt.connect.BleDeviceManager;
import app.ble.gatt2.BleUuids;
import app.ble.util.BleByteUtils;
import app.ble.util.BleLog;

/**
 * Success is reached only in onServicesDiscovered, which cancels the connect timer and sets
 * connected. Every failure goes through connectFailed: the timer firing, discoverServices
 * refusing, a failed discovery, or a drop before success. connectFailed either schedules another
 * openGatt or reports the failure.
 */
public class BleOperation {

    public final BleDeviceManager manager;
    public final BleDevice bleDevice;
    /**
     * Main-looper handler shared by the connect timer, the retry and the per-operation timeouts.
     * destroy removes all of them at once by passing a null token.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the characteristic's UUID string.
     */
    public final Map<String, NotifyCallback> notifyCallbacks = new ConcurrentHashMap<>();
    /**
     * Holds one entry per characteristic UUID, so a later write to the same characteristic
     * replaces the earlier callback. Unlike a notify entry, an entry here is removed as soon as
     * its write completes.
     */
    public final Map<String, WriteCallback> writeCallbacks = new ConcurrentHashMap<>();
    /**
     * Null before the first attempt, after a failed attempt and after destroy. findCharacteristic
     * copies it to a local before use.
     */
    public volatile BluetoothGatt gatt;
    public BleConnectCallback connectCallback;
    /**
     * Counts attempts after the first. With retryCount 1, the value FitpoloTest expects after
     * Fitpolo.init, there are two attempts in total.
     */
    public int retries;
    /**
     * Set only once services are discovered. It decides whether a later disconnect is reported
     * through onDisconnected or treated as a failed attempt.
     */
    public boolean connected;
    /**
     * Set by disconnect and destroy and passed on to onDisconnected. connect does not reset it.
     */
    public boolean activeDisconnect;

    /**
     * A single Runnable instance, so removeCallbacks(connectTimeout) cancels exactly the pending
     * timer. Firing fails the current attempt, which may lead to a retry.
     */
    public final Runnable connectTimeout = () -> connectFailed(new TimeoutException());

    public BleOperation(BleDeviceManager manager, BleDevice bleDevice) {
        this.manager = manager;
        this.bleDevice = bleDevice;
    }

    /**
     * Resets the retry count and reports onStartConnect before the first attempt. The outcome
     * arrives later through the callback.
     */
    public void connect(BleConnectCallback callback) {
        connectCallback = callback;
        retries = 0;
        callback.onStartConnect();
        openGatt();
    }

    /**
     * Arms the timer before connectGatt, so a device that never answers still ends this attempt
     * after connectTimeoutMillis. autoConnect is false, so a direct connection is requested.
     */
    public void openGatt() {
        BleLog.logInfo("connect " + bleDevice.getAddress() + ", try " + retries);
        handler.postDelayed(connectTimeout, manager.connectTimeoutMillis);
        gatt = bleDevice.getDevice().connectGatt(manager.context, false, gattCallback);
    }

    /**
     * Closes the failed attempt, then tries again while retries are left; after that the callback
     * gets the failure.
     */
    public void connectFailed(BleException exception) {
        // Cancelling first matters because a GATT failure can arrive while the timer is still
        // pending, and that timer would otherwise cut into the next attempt.
        handler.removeCallbacks(connectTimeout);
        BluetoothGatt failed = gatt;
        // gatt is cleared before close. A disconnect callback from the closed handle then no
        // longer matches gatt, so it cannot start a second failure.
        gatt = null;
        if (failed != null) {
            failed.close();
        }
        // Example with retryCount 1, retryIntervalMillis 5000 and connectTimeoutMillis 20000. The
        // first attempt times out at 20 s, retries becomes 1 and openGatt runs at 25 s. That
        // attempt times out at 45 s, and with retries now equal to retryCount, onConnectFailure
        // gets the TimeoutException.
        if (retries < manager.retryCount) {
            retries++;
            handler.postDelayed(this::openGatt, manager.retryIntervalMillis);
        } else {
            BleLog.logError("connect failure: " + exception);
            connectCallback.onConnectFailure(bleDevice, exception);
        }
    }

    /**
     * Returns null when there is no gatt, the service is absent, or the characteristic is not in
     * that service. Both strings must be in the form UUID.fromString parses; otherwise that call
     * throws IllegalArgumentException.
     */
    public BluetoothGattCharacteristic findCharacteristic(String service, String characteristic) {
        BluetoothGatt current = gatt;
        BluetoothGattService gattService = current == null ? null : current.getService(UUID.fromString(service));
        return gattService == null ? null : gattService.getCharacteristic(UUID.fromString(characteristic));
    }

    /**
     * Enabling takes two steps: local notification is turned on, then the client configuration
     * descriptor is written. Success is reported only later, from onDescriptorWrite. Each early
     * check fails the callback synchronously, before anything is stored.
     */
    public void notify(String service, String characteristic, NotifyCallback callback) {
        BluetoothGattCharacteristic target = findCharacteristic(service, characteristic);
        // Only PROPERTY_NOTIFY is checked, so a characteristic that only supports indication is
        // rejected here as well.
        if (target == null || (target.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            callback.onNotifyFailure(new CustomException("this characteristic not support notify!"));
            return;
        }
        if (!gatt.setCharacteristicNotification(target, true)) {
            callback.onNotifyFailure(new CustomException("gatt setCharacteristicNotification fail"));
            return;
        }
        BluetoothGattDescriptor descriptor = target.getDescriptor(BleUuids.clientConfigDescriptor);
        if (descriptor == null) {
            callback.onNotifyFailure(new CustomException("descriptor equals null"));
            return;
        }
        // The entry stays after success so that onCharacteristicChanged can route data by this
        // key. Only a timeout or a failure removes it.
        String key = target.getUuid().toString();
        notifyCallbacks.put(key, callback);
        // The callback object doubles as the handler token, so
        // removeCallbacksAndMessages(callback) cancels the timeout without keeping the Runnable.
        // The timer is posted before the write, so a completion that arrives at once still finds
        // it to cancel.
        handler.postAtTime(() -> {
            notifyCallbacks.remove(key);
            callback.onNotifyFailure(new TimeoutException());
        }, callback, SystemClock.uptimeMillis() + manager.operationTimeoutMillis);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // A refused write is undone in order: the timer is cancelled, the entry removed, and then
        // the failure reported. No timeout follows it.
        if (!gatt.writeDescriptor(descriptor)) {
            handler.removeCallbacksAndMessages(callback);
            notifyCallbacks.remove(key);
            callback.onNotifyFailure(new CustomException("gatt writeDescriptor fail"));
        }
    }

    /**
     * The hex string becomes bytes only after the property check. The write type stays whatever
     * the characteristic already carries.
     */
    public void write(String service, String characteristic, String hex, WriteCallback callback) {
        BluetoothGattCharacteristic target = findCharacteristic(service, characteristic);
        // Either write property is enough, so a characteristic that only supports
        // write-without-response is accepted.
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        if (target == null || (target.getProperties() & writable) == 0) {
            callback.onWriteFailure(new CustomException("this characteristic not support write!"));
            return;
        }
        String key = target.getUuid().toString();
        writeCallbacks.put(key, callback);
        handler.postAtTime(() -> {
            writeCallbacks.remove(key);
            callback.onWriteFailure(new TimeoutException());
        }, callback, SystemClock.uptimeMillis() + manager.operationTimeoutMillis);
        target.setValue(BleByteUtils.hexToBytes(hex));
        if (!gatt.writeCharacteristic(target)) {
            handler.removeCallbacksAndMessages(callback);
            writeCallbacks.remove(key);
            callback.onWriteFailure(new CustomException("gatt writeCharacteristic fail"));
        }
    }

    /**
     * Leaves gatt open and every timer in place. The resulting STATE_DISCONNECTED reaches
     * onConnectionStateChange, which reports onDisconnected with true if the link had reached
     * connected.
     */
    public void disconnect() {
        activeDisconnect = true;
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * The null token removes every pending Runnable and message: the connect timer, a scheduled
     * retry and the operation timeouts. With gatt nulled and connected cleared, a late disconnect
     * callback matches neither branch and reports nothing.
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        activeDisconnect = true;
        BluetoothGatt current = gatt;
        gatt = null;
        if (current != null) {
            current.disconnect();
            current.close();
        }
        connected = false;
    }

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt changed, int status, int newState) {
            // A connection alone is not success, so the connect timer keeps running until
            // discovery finishes. A connected state with a non-success status matches neither
            // branch and is ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!changed.discoverServices()) {
                    connectFailed(new GattConnectException(changed, status));
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop after success is reported once as a disconnect. A drop before success
                // counts as a failed attempt only for the handle currently held in gatt, so a
                // callback from a handle already closed by connectFailed is ignored.
                if (connected) {
                    connected = false;
                    connectCallback.onDisconnected(activeDisconnect, bleDevice, changed, status);
                } else if (gatt == changed) {
                    connectFailed(new GattConnectException(changed, status));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt discovered, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handler.removeCallbacks(connectTimeout);
                connected = true;
                connectCallback.onConnectSuccess(bleDevice, discovered, status);
            } else {
                connectFailed(new GattConnectException(discovered, status));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt written, BluetoothGattDescriptor descriptor, int status) {
            // The key is the descriptor's characteristic UUID, the same key notify stored. A
            // descriptor write with no pending entry is ignored.
            String key = descriptor.getCharacteristic().getUuid().toString();
            NotifyCallback callback = notifyCallbacks.get(key);
            if (callback == null) {
                return;
            }
            handler.removeCallbacksAndMessages(callback);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onStartNotify();
            } else {
                notifyCallbacks.remove(key);
                callback.onNotifyFailure(new GattException(status));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt written, BluetoothGattCharacteristic characteristic, int status) {
            // remove rather than get, so each write callback is used at most once. A second
            // completion for the same UUID finds nothing.
            WriteCallback callback = writeCallbacks.remove(characteristic.getUuid().toString());
            if (callback == null) {
                return;
            }
            handler.removeCallbacksAndMessages(callback);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onWriteSuccess(characteristic.getValue());
            } else {
                callback.onWriteFailure(new GattException(status));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt changed, BluetoothGattCharacteristic characteristic) {
            // Data is delivered only while a notify entry for that characteristic exists; after a
            // timeout or a failed enable, incoming values are dropped.
            NotifyCallback callback = notifyCallbacks.get(characteristic.getUuid().toString());
            if (callback != null) {
                callback.onNotifyData(characteristic.getValue());
            }
        }
    };
}
