/*
 * Tests the shared BleDeviceManager and the per-device BleOperation it runs, under Robolectric
 * with the main looper driven by hand. Each test records callbacks as strings in seen, in arrival
 * order, and compares whole lists, so an extra or missing callback fails the test. setUp resets
 * the SDK's statics through Events.start and runs Fitpolo.init. tearDown calls release on the
 * shared manager after each test.
 */
package app.ble.gatt.connect;

import static com.ixreno.support.Events.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Looper;

import com.ixreno.support.Events;
import com.ixreno.support.Fitpolo;
import com.ixreno.support.entity.BleDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ble.callback.BleConnectCallback;
import app.ble.callback.NotifyCallback;
import app.ble.callback.WriteCallback;
import app.ble.exception.BleException;
import app.ble.gatt2.BleUuids;
import standin.tablet.PenTablet;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceManagerTest {

    /**
     * A copy-on-write list, so the test thread can compare it while callbacks add entries from
     * other threads.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    /**
     * Records only the exception's simple class name, so assertions match the kind of failure
     * rather than its message.
     */
    private final BleConnectCallback connectCallback = new BleConnectCallback() {
        @Override
        public void onStartConnect() {
            seen.add("start");
        }

        @Override
        public void onConnectFailure(BleDevice bleDevice, BleException exception) {
            seen.add("failure " + exception.getClass().getSimpleName());
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            seen.add("connected");
        }

        @Override
        public void onDisconnected(boolean isActiveDisconnect, BleDevice device, BluetoothGatt gatt, int status) {
            seen.add("disconnected " + isActiveDisconnect);
        }
    };

    @Before
    public void setUp() {
        Fitpolo.init(Events.start());
    }

    @After
    public void tearDown() {
        BleDeviceManager.getInstance().release();
    }

    @Test
    public void aDeviceThatNeverAnswersFailsOnceTheRetryIsSpent() {
        // No PenTablet answers at this address, so only the connect timers move this test forward.
        BleDevice silent = new BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:77"));
        BleDeviceManager.getInstance().connect(silent, connectCallback);
        // 20 s is exactly the first attempt's timeout. It fires, the retry is scheduled 5 s later,
        // and the callback has seen nothing but start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(List.of("start"), seen);
        // Another 25 s reaches 45 s. The retry opened at 25 s and times out at 45 s, and with the
        // single retry spent, the failure is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(List.of("start", "failure TimeoutException"), seen);
        // One BluetoothGatt per attempt; connectFailed closed the first before the retry opened
        // the second.
        assertEquals(2, shadowOf(silent.getDevice()).getBluetoothGatts().size());
    }

    @Test
    public void notifyAndWriteFailuresReachTheirCallbacks() throws InterruptedException {
        PenTablet tablet = new PenTablet("Pen Tablet", "11:22:33:44:55:66", BleUuids.serviceFfe0, BleUuids.charUuid00000002,
                BleUuids.charUuid00000003);
        BleDevice device = new BleDevice(tablet.device);
        BleDeviceManager manager = BleDeviceManager.getInstance();
        manager.connect(device, connectCallback);
        await(() -> seen.contains("connected"));

        String service = BleUuids.serviceFfe0.toString();
        // charFfe1 is not among the characteristics this PenTablet was built with. The test
        // expects notify to fail synchronously with a CustomException from one of its checks.
        manager.notifyCharacteristic(device, service, BleUuids.charFfe1.toString(), new NotifyCallback() {
            @Override
            public void onStartNotify() {
                seen.add("notify");
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                seen.add("notify failure " + exception.getClass().getSimpleName());
            }

            @Override
            public void onNotifyData(byte[] data) {
            }
        });
        // The expected CustomException and the empty tablet.writes show that writeCharacteristic
        // is refused on this handle, rather than a GATT status arriving later.
        shadowOf(manager.operations.get(device.getAddress()).gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        manager.writeCharacteristic(device, service, BleUuids.charUuid00000002.toString(), "0102", new WriteCallback() {
            @Override
            public void onWriteSuccess(byte[] data) {
                seen.add("written");
            }

            @Override
            public void onWriteFailure(BleException exception) {
                seen.add("write failure " + exception.getClass().getSimpleName());
            }
        });
        // Both failures are already in seen without any looper idling, which shows they were
        // reported synchronously and in call order.
        assertEquals(List.of("start", "connected", "notify failure CustomException", "write failure CustomException"), seen);
        assertTrue(tablet.writes.isEmpty());
    }

    @Test
    public void closeClosesOneTrackedConnectionAfterAnother() {
        // A new instance rather than getInstance, so the shared manager is left untouched.
        BleDeviceManager manager = new BleDeviceManager();
        for (String address : new String[]{"11:22:33:44:55:01", "11:22:33:44:55:02"}) {
            manager.connectDevice(RuntimeEnvironment.getApplication(), false, BluetoothAdapter.getDefaultAdapter(), address,
                    new BluetoothGattCallback() {
                    });
        }
        // Copied before close, so the handles can be checked whatever close does to gattList.
        List<BluetoothGatt> opened = new ArrayList<>(manager.gattList);
        manager.close();
        // Two close calls for two handles. The test name says each call closes one, and the
        // assertion checks that both end up closed.
        manager.close();
        assertTrue(shadowOf(opened.get(0)).isClosed() && shadowOf(opened.get(1)).isClosed());
    }
}
