/*
 * Connects UgBleFactory to PenTablet objects with several service layouts and checks, through an
 * Events recorder, the first frame the SDK writes, the state it reports and how incoming frames
 * become max, point, key and flash callbacks. Each test starts from Events.start and Fitpolo.init,
 * and tearDown closes any factory left open. stateOneTablet is also used by ReceiversTest.
 */
package com.ixreno.support;

import static com.ixreno.support.Events.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixreno.support.entity.BleDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import app.ble.gatt2.BleUuids;
import app.util.ByteUtils;
import standin.tablet.PenTablet;

@RunWith(RobolectricTestRunner.class)
public class UgBleFactoryConnectTest {

    static final String ADDRESS = "11:22:33:44:55:66";
    /**
     * First frame written to the state-1 tablet and to every layout in the layouts test. The
     * state-4 tablet gets a different first write.
     */
    static final byte[] MAX_REQUEST = ByteUtils.hexStringToBytes("0464010000000000");

    private Application app;
    private final Events events = new Events();

    @Before
    public void setUp() {
        app = Events.start();
        Fitpolo.init(app);
    }

    @After
    public void tearDown() {
        Events.stop();
    }

    /**
     * Package-visible so ReceiversTest can connect the same tablet. The SDK writes to
     * charUuid00000002 of serviceFfe0 on it.
     */
    static PenTablet stateOneTablet() {
        return new PenTablet("Pen Tablet", ADDRESS, BleUuids.serviceFfe0, BleUuids.charUuid00000002, BleUuids.charUuid00000003);
    }

    /** Connects and waits for the first write on the layout's write characteristic. */
    private byte[] connectAndAwaitWrite(PenTablet tablet, UUID service, UUID write) throws InterruptedException {
        UgBleFactory.getInstance().connect(app, tablet.device, events);
        // Polls until the tablet has recorded at least one write to that characteristic, then
        // returns the first one.
        await(() -> !tablet.writesTo(service, write).isEmpty());
        return tablet.writesTo(service, write).get(0);
    }

    @Test
    public void connectDeliversMaxValuesPointsAndKeys() throws InterruptedException {
        PenTablet tablet = stateOneTablet();
        // The scan hands events to the SDK as its search callback as well, which is where the
        // flash check at the end looks.
        UgBleFactory.getInstance().startScanAndTime(app, events, 10000);
        assertArrayEquals(MAX_REQUEST, connectAndAwaitWrite(tablet, BleUuids.serviceFfe0, BleUuids.charUuid00000002));
        // "state 9" is already recorded by the time the first write lands; the no-layout test sees
        // "state -9" instead.
        assertTrue(events.has("state 9"));

        tablet.send(ByteUtils.hexStringToBytes("02641027204E0020"));
        // Each frame is sent only after the previous callback is seen, so every assertion pairs
        // one frame with one callback.
        await(() -> events.has("max 12 10000 20000 1 8192"));
        tablet.send(ByteUtils.hexStringToBytes("0211E803D0070001"));
        await(() -> events.has("point 17 1000 2000 256"));
        tablet.send(ByteUtils.hexStringToBytes("02F0010002000000"));
        await(() -> events.has("key -16 1 2"));
        // A switch frame goes to the search callback.
        tablet.send(ByteUtils.hexStringToBytes("0267010000000000"));
        await(() -> events.has("flash true"));
        assertFalse(events.has("state 8"));
    }

    @Test
    public void penDataGoesOnAfterFramesLengthenAndAfterAHeaderCutOffByThePacketEnd() throws InterruptedException {
        PenTablet tablet = stateOneTablet();
        connectAndAwaitWrite(tablet, BleUuids.serviceFfe0, BleUuids.charUuid00000002);
        tablet.send(ByteUtils.hexStringToBytes("0211E803D0070001"));
        await(() -> events.has("point 17 1000 2000 256"));
        // This max reply makes the frames ten bytes long.
        tablet.send(ByteUtils.hexStringToBytes("800664011027204E0000002000"));
        await(() -> events.has("max 12 10000 20000 1 8192"));
        tablet.send(ByteUtils.hexStringToBytes("0212E803D00700010000"));
        // This frame is ten bytes, two longer than the eight-byte frame before, and it still
        // yields a point.
        await(() -> events.has("point 18 1000 2000 256"));
        // Eleven bytes of pen data, then a header whose state and size would lie past the end.
        tablet.send(ByteUtils.hexStringToBytes("0213E803D00700010000" + "00" + "FAFAA5" + "000000000008"));
        await(() -> events.has("point 19 1000 2000 256"));
        // The cut header is reported through tabletBatteryLevelCallback, which Events records
        // under "message".
        assertTrue(events.has("message data error!"));
    }

    @Test
    public void stateFourTabletGoesThroughTheHandshake() throws InterruptedException {
        // First a state-1 tablet, whose frames are eight bytes long.
        PenTablet stateOne = stateOneTablet();
        // The state-1 session is ended with disConnect, and the same factory then connects the
        // second tablet.
        connectAndAwaitWrite(stateOne, BleUuids.serviceFfe0, BleUuids.charUuid00000002);
        stateOne.send(ByteUtils.hexStringToBytes("0214E803D0070001"));
        await(() -> events.has("point 20 1000 2000 256"));
        UgBleFactory.getInstance().disConnect();

        PenTablet tablet = new PenTablet("Pen Tablet", "11:22:33:44:55:67", BleUuids.serviceFfe0Tertiary, BleUuids.charUuid00000002Third,
                BleUuids.charUuid00000001, BleUuids.charUuid00000003Alt);
        UgBleFactory.getInstance().connect(app, tablet.device, events);
        // The init bytes through the shared connection manager, then the init command.
        await(() -> tablet.writesTo(BleUuids.serviceFfe0Tertiary, BleUuids.charUuid00000002Third).size() >= 2);
        // The first write here differs from MAX_REQUEST, which the state-1 tablet receives.
        assertArrayEquals(ByteUtils.hexStringToBytes("0480000000000000"),
                tablet.writesTo(BleUuids.serviceFfe0Tertiary, BleUuids.charUuid00000002Third).get(0));
        assertArrayEquals(ByteUtils.hexStringToBytes("FDFD01F2000000000000"),
                tablet.writesTo(BleUuids.serviceFfe0Tertiary, BleUuids.charUuid00000002Third).get(1));

        tablet.send(ByteUtils.hexStringToBytes("FDFD02F200001027204E00200000000000"));
        // This layout's max reply is awaited as the same event string as the state-1 reply.
        await(() -> events.has("max 12 10000 20000 1 8192"));
        // x 1000, y 2000, pressure 256; from byte 2 on each byte is rotated left by half its index.
        tablet.send(ByteUtils.hexStringToBytes("0311D106431C00080000"));
        // The same point as in the first test, decoded from differently encoded bytes.
        await(() -> events.has("point 17 1000 2000 256"));
    }

    @Test
    public void everyKnownLayoutIsAdaptedAndWrittenOnItsOwnService() throws InterruptedException {
        // Each row is the service, the characteristic the SDK writes to, and a third
        // characteristic, in the order PenTablet takes them.
        UUID[][] layouts = {
                {BleUuids.serviceFfe0Secondary, BleUuids.charUuid00000002Alt, BleUuids.charFfe1},
                {BleUuids.serviceFff0, BleUuids.charFff2, BleUuids.charFff1},
                {BleUuids.nusServiceUuid, BleUuids.nusRxUuid, BleUuids.nusTxUuid},
                {BleUuids.vendorService, BleUuids.vendorCharWrite, BleUuids.vendorCharNotify},
        };
        for (int i = 0; i < layouts.length; i++) {
            UUID[] layout = layouts[i];
            // The address differs per row, from 11:22:33:44:56:00 to 11:22:33:44:56:03, so no
            // device is reused.
            PenTablet tablet = new PenTablet("Pen Tablet", "11:22:33:44:56:0" + i, layout[0], layout[1], layout[2]);
            assertArrayEquals(MAX_REQUEST, connectAndAwaitWrite(tablet, layout[0], layout[1]));
            assertTrue(events.has("state 9"));
            assertFalse(events.has("state -9"));
            // Closing and clearing seen between rows keeps a "state 9" from one row from
            // satisfying the next.
            UgBleFactory.getInstance().closeBleDevice();
            events.seen.clear();
        }
    }

    @Test
    public void aTabletWithNoKnownLayoutIsNotAdapted() throws InterruptedException {
        UUID other = UUID.fromString("0000aaaa-0000-1000-8000-00805f9b34fb");
        // The unknown UUID is used both as the service and as the characteristic the SDK would
        // write to, so no layout matches.
        PenTablet tablet = new PenTablet("Pen Tablet", ADDRESS, other, other, BleUuids.charUuid00000003);
        UgBleFactory.getInstance().connect(app, tablet.device, events);
        await(() -> events.has("state -9"));
        assertFalse(events.has("state 9"));
    }

    @Test
    public void connectByBleDeviceUsesItsAddress() throws InterruptedException {
        PenTablet tablet = stateOneTablet();
        // Connects through a BleDevice wrapper. getBleDevice afterwards must report the tablet's
        // address.
        UgBleFactory.getInstance().connect(app, new BleDevice(tablet.device), events);
        await(() -> !tablet.writesTo(BleUuids.serviceFfe0, BleUuids.charUuid00000002).isEmpty());
        assertTrue(events.has("state 9"));
        assertEquals(ADDRESS, UgBleFactory.getInstance().getBleDevice().getAddress());
    }
}
