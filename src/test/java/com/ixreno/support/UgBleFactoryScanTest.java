/*
 * Drives UgBleFactory.startScanAndTime against Robolectric's BLE scanner, with PenTablet.advertise
 * handing one result to each registered ScanCallback. Events records the callbacks in order. The
 * scan timer runs on the main looper, which the test moves forward by hand to reach or pass the
 * 3000 ms limit. The tests cover reporting a device once, skipping devices without a name,
 * restarting a running scan, refusing null arguments and the duplicate switch.
 */
package com.ixreno.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import standin.tablet.PenTablet;

@RunWith(RobolectricTestRunner.class)
public class UgBleFactoryScanTest {

    /**
     * One UUID fills the service, write and notify slots, since these tests only scan and never
     * connect.
     */
    private static final UUID ANY = UUID.fromString("0000aaaa-0000-1000-8000-00805f9b34fb");

    private Application app;
    private PenTablet tablet;

    @Before
    public void setUp() {
        app = Events.start();
        tablet = new PenTablet("Pen Tablet", "11:22:33:44:55:01", ANY, ANY, ANY);
    }

    @Test
    public void scanReportsEachNamedDeviceOnceAndEndsWhenTheTimeIsUp() {
        Events events = new Events();
        UgBleFactory.getInstance().startScanAndTime(app, events, 3000);
        tablet.advertise(-50);
        // The second advertisement from the same address is not reported again while duplicates
        // are filtered.
        tablet.advertise(-50);
        // A device with an empty name produces no device event.
        new PenTablet("", "11:22:33:44:55:02", ANY, ANY, ANY).advertise(-60);
        // A start first closes any earlier scan, so an end comes before the start.
        assertEquals(Arrays.asList("scanEnd", "scanStart", "device 11:22:33:44:55:01"), events.seen);

        // At 2900 ms the 3000 ms limit is not reached, so no end has been reported yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(3, events.seen.size());
        // 2900 + 200 = 3100 ms passes the limit, and the timer reports the end as the fourth
        // event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("scanEnd", events.seen.get(3));

        // A start while a scan runs stops that scan first.
        UgBleFactory.getInstance().startScanAndTime(app, events, 3000);
        UgBleFactory.getInstance().startScanAndTime(app, events, 3000);
        // Two starts in a row leave exactly one scan callback registered with the scanner.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void scanWithoutContextOrCallbackStartsNothing() {
        Events events = new Events();
        UgBleFactory.getInstance().startScanAndTime(null, events, 3000);
        UgBleFactory.getInstance().startScanAndTime(app, null, 3000);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Not even the scanEnd that a normal start emits first appears, so the null check comes
        // before anything else.
        assertTrue(events.seen.isEmpty());
    }

    @Test
    public void withTheDuplicateSwitchOffADeviceSeenTwiceIsReportedTwice() {
        Events events = new Events();
        UgBleFactory.getInstance().openScanTurnOnDuplicate(false);
        UgBleFactory.getInstance().startScanAndTime(app, events, 3000);
        tablet.advertise(-50);
        // With the switch set to false, each advertisement is reported, even two from one address
        // with different signal strengths.
        tablet.advertise(-48);
        assertEquals(Arrays.asList("scanEnd", "scanStart", "device 11:22:33:44:55:01", "device 11:22:33:44:55:01"),
                events.seen);
    }
}
