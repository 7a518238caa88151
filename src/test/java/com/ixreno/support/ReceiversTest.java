/*
 * Drives the SDK's broadcast receivers with Robolectric broadcasts. Adapter state changes close
 * and rebuild the UgBleFactory singleton. Pairing requests are answered with a PIN for the tablet
 * being connected. Each helper sends its broadcast and then idles the main looper, so the
 * receivers have run before the assertions.
 */
package com.ixreno.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private Application app;

    @Before
    public void setUp() {
        app = Events.start();
    }

    @After
    public void tearDown() {
        // Closes any factory the test left open.
        Events.stop();
    }

    private void adapterState(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // Broadcasts are delivered on the main looper, so the receivers have not run until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pairingRequest(BluetoothDevice device) {
        // An ordered broadcast runs receivers one after another by priority, and one that aborts
        // it stops lower receivers from seeing it.
        app.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bluetoothOffClosesTheSdkAndOnMakesAFreshOne() {
        UgBleFactory first = UgBleFactory.getInstance();
        // TURNING_OFF only clears the on flag; the factory survives until STATE_OFF.
        adapterState(BluetoothAdapter.STATE_TURNING_OFF);
        assertFalse(BluetoothOpenReceiver.bluetoothOn);
        assertNotNull(UgBleFactory.mUgBleFactory);

        adapterState(BluetoothAdapter.STATE_OFF);
        assertFalse(BluetoothOpenReceiver.bluetoothOn);
        // STATE_OFF nulls the singleton and also clears the old instance's bluetoothPresenter.
        assertNull(UgBleFactory.mUgBleFactory);
        assertNull(first.bluetoothPresenter);

        // STATE_ON builds a new factory right away, since the field was null just before.
        adapterState(BluetoothAdapter.STATE_ON);
        assertTrue(BluetoothOpenReceiver.bluetoothOn);
        assertNotNull(UgBleFactory.mUgBleFactory);
        assertNotSame(first, UgBleFactory.mUgBleFactory);
    }

    @Test
    public void aPairingRequestFromTheTabletBeingConnectedIsAnsweredWithThePinUnlessBonded() {
        List<String> later = new ArrayList<>();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Priority -1 ranks this receiver below those at the default priority 0. It therefore
        // records only the requests that reach it after those receivers have run.
        filter.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                later.add(intent.<BluetoothDevice>getParcelableExtra(BluetoothDevice.EXTRA_DEVICE).getAddress());
            }
        }, filter, Context.RECEIVER_EXPORTED);

        BluetoothDevice pairing = UgBleFactoryConnectTest.stateOneTablet().device;
        UgBleFactory.getInstance().connect(app, pairing, new Events());
        // The first request arrives while the device is bonding. The later BONDED step checks the
        // other case.
        shadowOf(pairing).setBondState(BluetoothDevice.BOND_BONDING);
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:77");
        pairingRequest(pairing);
        pairingRequest(other);
        // Only the device being connected gets the PIN; the request for the other address is
        // passed on unanswered.
        assertArrayEquals("111111".getBytes(), shadowOf(pairing).getPin());
        assertNull(shadowOf(other).getPin());

        shadowOf(pairing).setBondState(BluetoothDevice.BOND_BONDED);
        pairingRequest(pairing);
        // Two requests reach the later receiver: the one for the other address, and the pairing
        // device's once it is bonded. The first request for the pairing device was answered and
        // did not come through.
        assertEquals(List.of("11:22:33:44:55:77", "11:22:33:44:55:66"), later);
    }
}
