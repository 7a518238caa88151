/*
 * Shared test support. start puts Robolectric's Bluetooth into an enabled, permitted state and
 * resets the SDK's statics. stop closes a factory that was left open. await drives the main looper
 * while polling a condition. An Events instance implements the SDK's search, tablet-data and
 * barcode callbacks and turns each call into a short string in seen, which tests check with has.
 */
package com.ixreno.support;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.ugee.pentabletinterfacelibrary.IHwUgBluetoothSearchCallback;
import com.ugee.pentabletinterfacelibrary.IScanningBarcode;
import com.ugee.pentabletinterfacelibrary.ITabletDataCallback;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.ble.gatt.connect.BleDeviceManager;
import app.ble.scan.BleDeviceScanner;

/**
 * Test helper: an app's callbacks that write down each call, and the app's start.
 */
public class Events implements IHwUgBluetoothSearchCallback, ITabletDataCallback, IScanningBarcode {

    /**
     * Entries such as "state 9" or "point 17 1000 2000 256". The tests match these exact formats,
     * so changing a format breaks their assertions.
     */
    public final List<String> seen = new CopyOnWriteArrayList<>();

    /** Bluetooth on and granted, and no SDK state left from an earlier test. */
    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The factory and manager singletons are nulled so the next getInstance builds new ones.
        // Statics keep their values from one test to the next unless reset here.
        UgBleFactory.mUgBleFactory = null;
        BleDeviceManager.instance = null;
        // Both flags are set to fixed starting values, so a test that changed them does not affect
        // the next one.
        BleDeviceScanner.filterDuplicates = true;
        BluetoothOpenReceiver.bluetoothOn = true;
        return app;
    }

    /** Closes the SDK if a test left it open, which also stops its pen-data thread. */
    public static void stop() {
        // Reads the field directly, so a test that never created a factory has nothing to close.
        if (UgBleFactory.mUgBleFactory != null) {
            UgBleFactory.getInstance().closeBleDevice();
        }
    }

    /** Runs the main looper's due work and waits on the SDK's own threads, for ten seconds at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Each round runs only the tasks already due on the main looper, without advancing its
        // clock, then sleeps 25 ms. 400 rounds make up the ten-second limit.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Checked once more after the loop, so a condition that became true during the last sleep
        // still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Matches whole entries exactly, not a prefix.
     */
    public boolean has(String event) {
        return seen.contains(event);
    }

    @Override
    public void scanStart() {
        seen.add("scanStart");
    }

    @Override
    public void onGetBleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        seen.add("device " + device.getAddress());
    }

    @Override
    public void scanEnd() {
        seen.add("scanEnd");
    }

    @Override
    public void onGetBleFlashFlag(boolean flag) {
        seen.add("flash " + flag);
    }

    @Override
    public void tabletConnectTypeCallback(int type) {
        // Printed as a decimal int, so a negative type appears as "state -9".
        seen.add("state " + type);
    }

    @Override
    public void tabletBatteryLevelCallback(String battery) {
        seen.add("message " + battery);
    }

    @Override
    public void pointDataCallback(byte button, int x, int y, short pressure) {
        seen.add("point " + button + " " + x + " " + y + " " + pressure);
    }

    @Override
    public void hardKeyDataCallback(byte button, int x, int y) {
        // button is a signed byte, so the key frame in the connect tests shows up as "key -16 1
        // 2".
        seen.add("key " + button + " " + x + " " + y);
    }

    @Override
    public void tabletMaxAttrCallback(int maxScreenPressure, int maxScreenTiltX, int maxScreenTiltY,
                                      int maxScreenPositionX, int maxScreenPositionY) {
        seen.add("max " + maxScreenPressure + " " + maxScreenTiltX + " " + maxScreenTiltY + " "
                + maxScreenPositionX + " " + maxScreenPositionY);
    }

    @Override
    public void sendBarcodeCallBack(String barcode) {
        seen.add("barcode " + barcode);
    }
}
