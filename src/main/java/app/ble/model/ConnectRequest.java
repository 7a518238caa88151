/*
 * Bundles what a connection needs: a ContextHolder as the inherited value, the BleDevice, the
 * platform BluetoothDevice, a tablet data callback and a connected flag.
 */
package app.ble.model;

import android.bluetooth.BluetoothDevice;

import com.ixreno.support.entity.BleDevice;
import com.ugee.pentabletinterfacelibrary.ITabletDataCallback;

public class ConnectRequest extends ValueHolder<ContextHolder>{

    /**
     * Starts false and has a getter but no setter here, so it changes only through the public
     * field.
     */
    public boolean connected;

    public BleDevice bleDevice;

    public BluetoothDevice bluetoothDevice;

    public ITabletDataCallback tabletCallback;

    public boolean getConnected() {
        return connected;
    }

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public ITabletDataCallback getTabletCallback() {
        return tabletCallback;
    }

    public void setTabletCallback(ITabletDataCallback tabletCallback) {
        this.tabletCallback = tabletCallback;
    }

}
