/*
 * Checks the data side of the UgBleFactory singleton against a PenTablet played on Robolectric's
 * Bluetooth. Most tests first call connect(), which waits for the SDK's first write, answers it
 * with MAX_VALUES and waits for the resulting max event. The tablet then sends notification
 * frames, and the test checks which Events instance saw them or what the SDK wrote back. The
 * factory is a singleton and FileTransferProtocol.bleMode is static, so tearDown stops Events and
 * clears that flag before the next test.
 */
package com.ixreno.support;

import static com.ixreno.support.Events.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothGatt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;

import app.ble.command.FileTransferProtocol;
import app.ble.gatt.connect.BleDeviceManager;
import app.ble.gatt2.BleUuids;
import app.util.ByteUtils;
import standin.tablet.PenTablet;

@RunWith(RobolectricTestRunner.class)
public class UgBleFactoryDataTest {

    static final byte[] MAX_VALUES = ByteUtils.hexStringToBytes("02641027204E0020");
    static final byte[] POINT = ByteUtils.hexStringToBytes("0211E803D0070001");
    /**
     * The event text that POINT yields once it reaches a bound data callback; tests search the
     * seen events for this exact string.
     */
    static final String POINT_EVENT = "point 17 1000 2000 256";

    private Application app;
    private final Events events = new Events();
    private PenTablet tablet;

    @Before
    public void setUp() {
        app = Events.start();
        Fitpolo.init(app);
        tablet = UgBleFactoryConnectTest.stateOneTablet();
    }

    @After
    public void tearDown() {
        Events.stop();
        // The flag is static and outlives the test, so one set here by setBleMode would otherwise
        // carry into later tests.
        FileTransferProtocol.bleMode = false;
    }

    private List<byte[]> writes() {
        // Only writes to this one characteristic count, oldest first, so an index such as get(3)
        // is the fourth write the SDK made there.
        return tablet.writesTo(BleUuids.serviceFfe0, BleUuids.charUuid00000002);
    }

    /** Connected, with the max request written and answered. */
    private void connect() throws InterruptedException {
        UgBleFactory.getInstance().connect(app, tablet.device, events);
        // The tablet must not answer before the SDK's first write, the request that the max answer
        // belongs to.
        await(() -> !writes().isEmpty());
        tablet.send(MAX_VALUES);
        await(() -> events.has("max 12 10000 20000 1 8192"));
    }

    private static boolean closed(BluetoothGatt gatt) {
        // Robolectric's shadow keeps whether close() was called on this connection.
        return ((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed();
    }

    @Test
    public void anotherDataCallbackTakesOverAndSetImplNullUnbindsIt() throws InterruptedException {
        connect();
        Events other = new Events();
        // Connecting with only a callback rebinds data to the new one, so the next point goes to
        // other and not to events.
        UgBleFactory.getInstance().connect(other);
        tablet.send(POINT);
        await(() -> other.has(POINT_EVENT));
        assertFalse(events.has(POINT_EVENT));

        UgBleFactory.getInstance().setImplNull();
        // Without clearing, the point seen before setImplNull would still be in other's list and
        // the check below would fail whatever the SDK does.
        other.seen.clear();
        tablet.send(POINT);
        // The assert looks for an absence, so there is no condition to await; the sleep gives a
        // wrongly delivered frame time to arrive.
        Thread.sleep(500);
        assertFalse(other.has(POINT_EVENT));
    }

    @Test
    public void barcodeFramesReachTheBarcodeCallbackOnceAsked() throws InterruptedException {
        connect();
        UgBleFactory.getInstance().setScanBarCodeImpl(events);
        byte[] barcode = ByteUtils.hexStringToBytes("0235053132333435");
        tablet.send(barcode);
        // Until sendScanningBarcode is called, the barcode frame is handled as pen data and shows
        // up as a point event.
        await(() -> events.has("point 53 12549 13106 13620"));
        assertFalse(events.has("barcode 12345"));

        UgBleFactory.getInstance().sendScanningBarcode();
        tablet.send(barcode);
        // After sendScanningBarcode the same frame goes to the barcode callback set on the line
        // above.
        await(() -> events.has("barcode 12345"));
        // Four bytes that make two characters.
        tablet.send(ByteUtils.hexStringToBytes("023504C3A9C3A900"));
        await(() -> events.has("barcode \u00e9\u00e9"));
    }

    @Test
    public void sendMaxDataAsksAgainAndAfterAHeartbeatAsksForTheAttributes() throws InterruptedException {
        UgBleFactory.getInstance().connect(app, tablet.device, events);
        await(() -> !writes().isEmpty());
        UgBleFactory.getInstance().sendMaxData();
        // Checked with no wait: the repeat write is already recorded when sendMaxData returns, and
        // it is byte for byte the first request.
        assertEquals(2, writes().size());
        assertArrayEquals(writes().get(0), writes().get(1));

        tablet.send(ByteUtils.hexStringToBytes("FAFAA50000000008000000000000000000000000"));
        // The SDK answers the heartbeat frame with a third write of its own; no call from the test
        // causes it.
        await(() -> writes().size() == 3);
        UgBleFactory.getInstance().sendMaxData();
        // After the heartbeat, sendMaxData no longer repeats the first request; it writes this
        // different frame as the fourth write.
        assertArrayEquals(ByteUtils.hexStringToBytes("FAFAA5FAD400010100000000000000000000"), writes().get(3));
    }

    @Test
    public void bleModeIsTheReportFlag() {
        UgBleFactory.getInstance().setBleMode(true);
        assertTrue(UgBleFactory.getInstance().isBleMode());
        UgBleFactory.getInstance().setBleMode(false);
        assertFalse(UgBleFactory.getInstance().isBleMode());
    }

    @Test
    public void queriesTellTheConnectedTablet() throws InterruptedException {
        // Before any connect, the factory reports no connection and has no device.
        assertFalse(UgBleFactory.getInstance().isConnectAll());
        assertNull(UgBleFactory.getInstance().getBleDevice());
        connect();
        assertEquals(tablet.device.getAddress(), UgBleFactory.getInstance().getBleDevice().getAddress());
        assertTrue(UgBleFactory.getInstance().isConnectAll());
        assertTrue(UgBleFactory.getInstance().isConnDevice(app, tablet.device.getAddress()));
        // An address that never connected is reported as not connected.
        assertFalse(UgBleFactory.getInstance().isConnDevice(app, "11:22:33:44:55:99"));
    }

    @Test
    public void disConnectDataStopsTheDataAndDropsTheCallbacks() throws InterruptedException {
        connect();
        UgBleFactory.getInstance().disConnectData();
        // The state event is checked at once, so disConnectData reports it before it returns.
        assertTrue(events.has("state 3"));
        tablet.send(POINT);
        Thread.sleep(500);
        assertFalse(events.has(POINT_EVENT));
    }

    @Test
    public void disConnectDisconnectsTheTablet() throws InterruptedException {
        connect();
        UgBleFactory.getInstance().disConnect();
        // The state event comes before disConnect returns, and the first GATT connection is
        // already down.
        assertTrue(events.has("state -4"));
        assertFalse(((ShadowBluetoothGatt) Shadow.extract(tablet.gatts.get(0))).isConnected());
        // PenTablet.release removes the tablet from the platform's connected list once its last
        // connection ends, which is why isConnDevice now answers false.
        assertFalse(UgBleFactory.getInstance().isConnDevice(app, tablet.device.getAddress()));
    }

    @Test
    public void closeBleDeviceReleasesTheClientAndTheSharedManager() throws InterruptedException {
        // A tablet with another service and write characteristic and three notify characteristics;
        // PenTablet sends its frames on the last one.
        PenTablet stateFour = new PenTablet("Pen Tablet", "11:22:33:44:55:67", BleUuids.serviceFfe0Tertiary,
                BleUuids.charUuid00000002Third, BleUuids.charUuid00000001, BleUuids.charUuid00000003Alt);
        UgBleFactory.getInstance().connect(app, stateFour.device, events);
        // The SDK opens two GATT connections to this tablet and writes at least twice before the
        // test goes on.
        await(() -> stateFour.writesTo(BleUuids.serviceFfe0Tertiary, BleUuids.charUuid00000002Third).size() >= 2);
        assertEquals(2, stateFour.gatts.size());

        UgBleFactory.getInstance().closeBleDevice();
        // closeBleDevice also drops the singleton, so the next getInstance builds a new factory.
        assertNull(UgBleFactory.mUgBleFactory);
        assertTrue(closed(stateFour.gatts.get(0)) && closed(stateFour.gatts.get(1)));
        assertTrue(BleDeviceManager.getInstance().operations.isEmpty());
    }

    @Test
    public void sleepTimeIsLoggedAndTheConnectTimeIsFixed() {
        UgBleFactory.getInstance().sendDeviceSleepTime(30);
        // getConnectTime answers "2" after a sleep time of 30 is sent; the test shows no link
        // between the two values.
        assertEquals("2", UgBleFactory.getInstance().getConnectTime());
    }
}
