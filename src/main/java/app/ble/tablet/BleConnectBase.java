/*
 * Turns public search and connect calls into request objects and hands them to the subclass's
 * startSearch and startConnect, which do the Bluetooth work. Each call wraps the caller's Context
 * in a fresh ContextHolder, so this class keeps no context between calls. stop() is only a route
 * to the subclass's release().
 */
package app.ble.tablet;

import app.ble.log.AppLog;
import app.ble.model.ConnectRequest;
import app.ble.model.ContextHolder;
import app.ble.model.SearchRequest;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.ixreno.support.entity.BleDevice;
import com.ugee.pentabletinterfacelibrary.IHwUgBluetoothSearchCallback;
import com.ugee.pentabletinterfacelibrary.ITabletDataCallback;

public abstract class BleConnectBase {

    public final ContextHolder createContextHolder(Context activity) {
        ContextHolder contextHolder = new ContextHolder();
        contextHolder.setContext(activity);
        return contextHolder;
    }

    /**
     * The timeout is passed through unchanged; its unit and handling belong to the subclass's
     * startSearch.
     */
    public void searchBleDevice(Context context, IHwUgBluetoothSearchCallback callback, long timeoutDuration) {
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.setValue(createContextHolder(context));
        searchRequest.setSearchCallback(callback);
        searchRequest.setTimeout(timeoutDuration);
        startSearch(searchRequest);
    }

    public void connectBluetoothDevice(Context context, BluetoothDevice device, ITabletDataCallback dataCallbackImpl) {
        // Exactly one device field is set and the other is forced to null; the manager's
        // startConnect takes the address from the BluetoothDevice when it is present, else from
        // the BleDevice.
        ConnectRequest connectRequest = new ConnectRequest();
        connectRequest.setValue(createContextHolder(context));
        connectRequest.setBluetoothDevice(device);
        connectRequest.setBleDevice(null);
        connectRequest.setTabletCallback(dataCallbackImpl);
        startConnect(connectRequest);
    }

    public void connectBleDevice(Context context, BleDevice bleDevice, ITabletDataCallback dataCallbackImpl) {
        AppLog.getInstance().debug("connectBle device");
        ConnectRequest connectRequest = new ConnectRequest();
        connectRequest.setValue(createContextHolder(context));
        // Mirror of connectBluetoothDevice: here the BleDevice supplies the address and the
        // BluetoothDevice stays null.
        connectRequest.setBleDevice(bleDevice);
        connectRequest.setBluetoothDevice(null);
        connectRequest.setTabletCallback(dataCallbackImpl);
        startConnect(connectRequest);
    }

    public abstract void startSearch(SearchRequest searchRequest);

    public abstract void startConnect(ConnectRequest connectRequest);

    public abstract void release();

    /**
     * Has no logic of its own, so a subclass that overrides release changes what stop does.
     */
    public void stop() {
        this.release();
    }
}
