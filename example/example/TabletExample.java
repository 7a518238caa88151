/*
 * Runs one app session against a PenTablet under Robolectric: it grants Bluetooth permissions,
 * enables the adapter, runs a 2000 ms scan through UgBleFactory while the tablet advertises, then
 * connects to the device the scan callback stored. The callbacks and the test method share the
 * fields found, maxValues, points and key. waitFor polls those fields while driving the main
 * looper, so each tablet frame is sent only after the step before it has been seen. The run ends
 * with disConnect and then closeBleDevice.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.ixreno.support.Fitpolo;
import com.ixreno.support.UgBleFactory;
import com.ugee.pentabletinterfacelibrary.IHwUgBluetoothSearchCallback;
import com.ugee.pentabletinterfacelibrary.ITabletDataCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.ble.gatt2.BleUuids;
import app.util.ByteUtils;
import standin.tablet.PenTablet;

/**
 * An app's part, under Robolectric: scan for the stand-in tablet, connect it, print each data
 * callback as it comes, then disconnect and close.
 */
@RunWith(RobolectricTestRunner.class)
public class TabletExample {

    /**
     * Set by onGetBleDevice during the scan. It is still null if nothing was reported in the 2000
     * ms, and connect is then passed null.
     */
    private BluetoothDevice found;
    private boolean maxValues;
    /**
     * Counts point callbacks. The last wait needs exactly three, one for each of the three pen
     * frames sent.
     */
    private int points;
    private boolean key;

    @Test
    public void run() throws InterruptedException {
        // The phone: Bluetooth on and its permissions granted; the tablet: switched on nearby.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The shadow adapter reports itself enabled from here on, before the SDK is initialised.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Built before the scan starts. The SDK's first write lands on charUuid00000002 of
        // serviceFfe0, which is what the first waitFor below looks for.
        PenTablet tablet = new PenTablet("Pen Tablet", "11:22:33:44:55:66", BleUuids.serviceFfe0,
                BleUuids.charUuid00000002, BleUuids.charUuid00000003);

        Fitpolo.init(app);
        UgBleFactory factory = UgBleFactory.getInstance();
        factory.startScanAndTime(app, new IHwUgBluetoothSearchCallback() {
            @Override
            public void scanStart() {
                System.out.println("scan start");
            }

            @Override
            public void onGetBleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
                System.out.println("found " + device.getName() + " " + device.getAddress() + " rssi " + rssi);
                found = device;
            }

            @Override
            public void scanEnd() {
                System.out.println("scan end");
            }

            @Override
            public void onGetBleFlashFlag(boolean flag) {
                System.out.println("flash flag " + flag);
            }
        }, 2000);
        // Advertises with rssi -52 after startScanAndTime has been called, so the running scan can
        // report the device through onGetBleDevice.
        tablet.advertise(-52);
        // Moves the main looper's clock forward by the same 2000 ms given as the scan time and
        // runs whatever the scan posted in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        factory.connect(app, found, new ITabletDataCallback() {
            @Override
            public void tabletConnectTypeCallback(int type) {
                System.out.println("state " + type);
            }

            @Override
            public void tabletBatteryLevelCallback(String battery) {
                System.out.println("message " + battery);
            }

            @Override
            public void pointDataCallback(byte button, int x, int y, short pressure) {
                System.out.println("point button " + button + " x " + x + " y " + y + " pressure " + pressure);
                points++;
            }

            @Override
            public void hardKeyDataCallback(byte button, int x, int y) {
                System.out.println("key " + button + " " + x + " " + y);
                key = true;
            }

            @Override
            public void tabletMaxAttrCallback(int maxScreenPressure, int maxScreenTiltX, int maxScreenTiltY,
                                              int maxScreenPositionX, int maxScreenPositionY) {
                System.out.println("max values " + maxScreenPressure + " " + maxScreenTiltX + " " + maxScreenTiltY
                        + " " + maxScreenPositionX + " " + maxScreenPositionY);
                maxValues = true;
            }
        });

        // The tablet answers the SDK's max request, then the pen moves and a key is pressed.
        waitFor(() -> !tablet.writesTo(BleUuids.serviceFfe0, BleUuids.charUuid00000002).isEmpty());
        // Sent only once the SDK's request has reached the write characteristic, so the tablet's
        // reply follows the request in the order a real exchange would have.
        tablet.send(ByteUtils.hexStringToBytes("02641027204E0020"));
        waitFor(() -> maxValues);
        // Three pen frames, then one key frame. The wait below needs three point callbacks and the
        // key callback.
        tablet.send(ByteUtils.hexStringToBytes("0211E803D0070001"), ByteUtils.hexStringToBytes("0211F003D8070002"),
                ByteUtils.hexStringToBytes("0211F803E0070003"), ByteUtils.hexStringToBytes("02F0010002000000"));
        waitFor(() -> points == 3 && key);

        factory.disConnect();
        factory.closeBleDevice();
        System.out.println("closed");
    }

    /**
     * Polls up to 400 times. Each round runs the tasks already due on the main looper and then
     * sleeps 25 ms, about ten seconds in all. Work done on other threads can land during the
     * sleeps.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Checked again after the loop, because the loop also ends when its 400 rounds run out. A
        // condition still false then fails the run with an AssertionError.
        if (!done.getAsBoolean()) {
            throw new AssertionError("the tablet did not answer");
        }
    }
}
