/*
 * Concrete tablet client that builds the manager from a new scanner, device manager and GATT
 * handler and exposes its operations publicly. Each override passes straight to the
 * BleTabletManager method with the same name and arguments, except attachDataCallback, which is
 * routed to connectData instead of the base method.
 */
package app.ble.tablet;

import app.ble.gatt.connect.BleDeviceManager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;

import app.ble.command.BleGattHandler;
import app.ble.scan.BleDeviceScanner;

import com.ixreno.support.entity.BleDevice;
import com.ugee.pentabletinterfacelibrary.IHwUgBluetoothSearchCallback;
import com.ugee.pentabletinterfacelibrary.IScanningBarcode;
import com.ugee.pentabletinterfacelibrary.ITabletDataCallback;

/**
 * 类描述 :  平板管理类
 */

public final class BleTabletClient extends BleTabletManager {
    public BleTabletClient() {
        // Each client gets its own scanner, device manager and GATT handler; the super constructor
        // registers the client as the device manager's listener, so no separate setup call is
        // needed.
        super(new BleDeviceScanner(), new BleDeviceManager(), new BleGattHandler());
    }

    @Override
    public void setFilterDuplicates(boolean enabled) {
        // The flag is static on BleDeviceScanner, so it affects every scanner instance, not just
        // this client's.
        super.setFilterDuplicates(enabled);
    }

    @Override
    public boolean sendScanningBarcode() {
        return super.sendScanningBarcode();
    }

    @Override
    public void setScanningBarcodeCallback(@NonNull IScanningBarcode callback) {
        super.setScanningBarcodeCallback(callback);
    }

    @Override
    public void searchBleDevice(Context context, IHwUgBluetoothSearchCallback iHwUgBluetoothSearchCallback, long timeoutDuration) {
        super.searchBleDevice(context, iHwUgBluetoothSearchCallback, timeoutDuration);
    }

    @Override
    public void connectBluetoothDevice(Context context, BluetoothDevice bluetoothDevice, ITabletDataCallback iTabletDataCallback) {
        super.connectBluetoothDevice(context, bluetoothDevice, iTabletDataCallback);
    }

    @Override
    public void connectBleDevice(Context context, BleDevice bleDevice, ITabletDataCallback iTabletDataCallback) {
        super.connectBleDevice(context, bleDevice, iTabletDataCallback);
    }

    /**
     * Overrides the throwing base version, so reconnect in onDisconnected rebinds data through
     * connectData.
     */
    @Override
    public void attachDataCallback(ITabletDataCallback callback) {
        super.connectData(callback);
    }

    @Override
    public void stop() {
        // Runs release(): the transport is disconnected and the callback and listeners are
        // dropped, but the device manager and scanner are left alone, unlike closeDevice.
        super.stop();
    }

    @Override
    public boolean isDeviceReady() {
        return super.isDeviceReady();
    }

    /**
     * Forwards to the transport's BLE mode flag; the tablet must be connected for this to have any
     * effect.
     */
    @Override
    public void setBleMode(boolean enabled) {
        super.setBleMode(enabled);
    }


    @Override
    public boolean isDeviceConnected(Context context,@NonNull String addr) {
        // Yields false until a search or connect has initialized the adapter.
        return super.isDeviceConnected(context, addr);
    }

    @Override
    public BluetoothDevice getBluetoothDevice(){
        return super.getBluetoothDevice();
    }

    @Override
    public void nextDevicePager(){
        super.nextDevicePager();
    }

    @Override
    public void lastDevicePager(){
        super.lastDevicePager();
    }

    @Override
    public void indexDevicePager(int index){
        super.indexDevicePager(index);
    }
}
