/*
 * Checks what Fitpolo.init sets on the shared BleDeviceManager and the log flag, and that
 * refreshBleAppFromSystem returns without throwing.
 */
package com.ixreno.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ble.gatt.connect.BleDeviceManager;
import app.ble.util.BleLog;

@RunWith(RobolectricTestRunner.class)
public class FitpoloTest {

    private Application app;

    @Before
    public void setUp() {
        app = Events.start();
        // Turned off first, so the test can see init turn it back on.
        BleLog.debugEnabled = false;
    }

    @Test
    public void initSetsUpTheSharedConnectionManager() {
        // The Context-typed argument selects a different overload. The next lines show that this
        // call leaves the manager's context null and logging off.
        Fitpolo.init((Context) app);
        assertNull(BleDeviceManager.getInstance().context);
        assertFalse(BleLog.debugEnabled);

        Fitpolo.init(app);
        BleDeviceManager manager = BleDeviceManager.getInstance();
        assertSame(app, manager.context);
        assertTrue(BleLog.debugEnabled);
        // These are the timings BleOperation uses: one retry 5 s later, 20 s per connect attempt,
        // and 5 s per notify or write.
        assertEquals(1, manager.retryCount);
        assertEquals(5000L, manager.retryIntervalMillis);
        assertEquals(20000L, manager.connectTimeoutMillis);
        assertEquals(5000L, manager.operationTimeoutMillis);
    }

    @Test
    public void refreshBleAppReturnsQuietlyWithoutTheHiddenMethods() {
        // There is no assertion; the test passes as long as the call throws nothing.
        Fitpolo.refreshBleAppFromSystem(app, app.getPackageName());
    }
}
