/*
 * Wraps one BleTabletClient in a process-wide singleton and forwards scanning, connecting,
 * callback registration, paging between connected devices and device commands to it. Every
 * forwarder except isConnectAll and isConnDevice catches any exception, prints it, and returns
 * false, null or nothing, so callers see no failure. closeBleDevice closes the client, clears the
 * singleton and releases BleDeviceManager, after which the next getInstance builds a fresh
 * instance and client. BluetoothOpenReceiver calls these two methods on adapter state changes.
 */
package com.ixreno.support;

import app.ble.gatt.connect.BleDeviceManager;
import app.ble.log.AppLog;
import app.ble.tablet.BleTabletClient;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;

import com.ixreno.support.entity.BleDevice;
import com.ugee.pentabletinterfacelibrary.IHwUgBluetoothSearchCallback;
import com.ugee.pentabletinterfacelibrary.IScanningBarcode;
import com.ugee.pentabletinterfacelibrary.ITabletDataCallback;

/**
 * 蓝牙操作的包装类
 *
 */
public final class UgBleFactory {

    /**
     * releaseClass sets this to null, so an instance kept after closeBleDevice gets
     * NullPointerExceptions, which most methods swallow.
     */
    public BleTabletClient bluetoothPresenter;


    public static volatile UgBleFactory mUgBleFactory;

    /**
     * Locking the whole method means concurrent first callers still share one instance until
     * releaseClass clears it.
     */
    public synchronized static UgBleFactory getInstance() {
        if (mUgBleFactory == null) {
            mUgBleFactory = new UgBleFactory();
        }
        return mUgBleFactory;
    }

    /**
     * The constructor is public, so an instance built directly gets its own client and is not the
     * singleton.
     */
    public UgBleFactory() {
        bluetoothPresenter = new BleTabletClient();
        if (bluetoothPresenter == null) {
            bluetoothPresenter = new BleTabletClient();
        }
    }

    private void releaseClass() {
        // Clears both the static reference and this instance's client, so the next getInstance
        // builds everything anew.
        mUgBleFactory = null;
        bluetoothPresenter = null;
    }


    /**
     * 发送扫描结果
     */
    public boolean sendScanningBarcode() {
        boolean ret = false;
        try {
            AppLog.getInstance().debug("code");
            // The result stays false if the client throws.
            ret = bluetoothPresenter.sendScanningBarcode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 搜索蓝牙设备
     */
    public void startScanAndTime(Context context, IHwUgBluetoothSearchCallback mSearchImpl, long delayScan) {
        try {
            // A null context or callback throws here and is caught just below, so no search starts
            // and only a stack trace appears.
            if (context == null || mSearchImpl == null)
                throw new Exception("UgBleFactory context is null or mSearchImpl is null");
            else {
                bluetoothPresenter.searchBleDevice(context, mSearchImpl, delayScan);
            }
            // Logged at error level on every successful search start as well.
            AppLog.getInstance().error("searchBleDevice after.");
        } catch
        (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接蓝牙设备
     *
     * @param context
     * @param device
     * @param dataReturnInterface
     */
    public void connect(Context context, BluetoothDevice device, ITabletDataCallback dataReturnInterface) {
        try {
            if (device != null && dataReturnInterface != null && context != null) {
                // Passes the application context, not the caller's own, to the client.
                bluetoothPresenter.connectBluetoothDevice(context.getApplicationContext(), device, dataReturnInterface);
                AppLog.getInstance().error("connectBle end.");
            } else {
                // As in startScanAndTime, the enclosing catch takes this exception, so a missing
                // argument only prints a trace.
                throw new Exception("UgBleFactory IBleUsbDataReturnInterface : null " +
                        " or  BluetoothDevice : null or  context : null");
            }
        } catch (
                Exception e) {
            e.printStackTrace();
        }
    }

    public void connectService() {
    }

    /**
     * 连接蓝牙设备
     *
     * @param context
     * @param bleDevice
     * @param dataReturnInterface
     */
    public void connect(Context context, BleDevice bleDevice, ITabletDataCallback dataReturnInterface) {
        try {
            if (bleDevice != null && dataReturnInterface != null && context != null) {
                // Same checks as the BluetoothDevice overload, but this one calls connectBleDevice
                // with the library's BleDevice entity.
                bluetoothPresenter.connectBleDevice(context.getApplicationContext(), bleDevice, dataReturnInterface);
            } else {
                throw new NullPointerException("UgBleFactory IBleUsbDataReturnInterface : null " +
                        " or  BleDevice : null or  context : null");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册扫码结果
     *
     * @param dataReturnInterface ITabletDataCallback
     */
    public void connect(ITabletDataCallback dataReturnInterface) {
        try {
            // Only registers the data callback and starts no connection; setImplNull undoes it by
            // passing null.
            bluetoothPresenter.attachDataCallback(dataReturnInterface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通知扫码功能当前处于可用状态.
     *
     * @param scanningBarcode @see IScanningBarcode
     */
    public void setScanBarCodeImpl(@NonNull IScanningBarcode scanningBarcode) {
        try {
            bluetoothPresenter.setScanningBarcodeCallback(scanningBarcode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 注销扫码结果
     */
    public void setImplNull() {
        try {
            // Passing null detaches the callback registered through connect(ITabletDataCallback).
            bluetoothPresenter.attachDataCallback(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 和设备断开连接
     */
    public void disConnect() {
        try {
            bluetoothPresenter.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置是否是BLE设备
     */
    public void setBleMode(boolean bool) {
        try {
            bluetoothPresenter.setBleMode(bool);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 当前模式是否是 Ble模式 true就是Ble模式 false就是Classic模式
     *
     * @return true BleMode || Classic Mode
     */
    public boolean isBleMode() {
        boolean ret = false;
        try {
            // Stays false, meaning Classic mode, if the client throws.
            ret = bluetoothPresenter.isBleMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 获取连接的蓝牙设备
     *
     * @return device
     */
    public BluetoothDevice getBleDevice() {
        BluetoothDevice ret = null;
        try {
            // Stays null if the call throws.
            ret = bluetoothPresenter.getBluetoothDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * 移除数据回调对象,并停止发送数据.
     */
    public void disConnectData() {
        try {
            bluetoothPresenter.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断蓝牙扫码设备是否全部连接
     *
     * @return true 全部连接|| false 未全部连接
     */
    public boolean isConnectAll() {
        // Unguarded: exceptions from the client, or a null client after closeBleDevice, reach the
        // caller.
        return bluetoothPresenter.isDeviceReady();
    }


    /**
     * 判断指定地址的设备是否已连接
     *
     * @param address MAC address
     */
    public boolean isConnDevice(@NonNull Context context, @NonNull String address) {
        // Also unguarded; the application context and the address go straight to the client.
        return bluetoothPresenter.isDeviceConnected(context.getApplicationContext(), address);
    }

    /**
     * 开启/停止扫描时是否响应重复扫描
     * turn on true, turn off false
     */
    public void openScanTurnOnDuplicate(boolean turnOn) {
        try {
            bluetoothPresenter.setFilterDuplicates(turnOn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 关闭这个项目的蓝牙服务.
     */
    public void closeBleDevice() {
        try {
            // The client closes first, then the singleton is cleared, then the manager disconnects
            // and releases; if closeDevice throws, all later steps are skipped.
            bluetoothPresenter.closeDevice();
            releaseClass();
            BleDeviceManager.getInstance().disconnectAll();
            BleDeviceManager.getInstance().release(); // 释放所有的资源
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 如果有连接多个设备,可以切换下一个
     */
    public void nextDevicePager() {
        try {
            bluetoothPresenter.nextDevicePager();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 如果有连接多个设备,可以切换上一个
     */
    public void lastDevicePager() {
        try {
            bluetoothPresenter.lastDevicePager();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 当有多个设备连接的时,可以决定切换到哪一个页面
     *
     * @param index
     */
    public void indexDevicePager(int index) {
        try {
            // The index is passed to the client without any range check here.
            bluetoothPresenter.indexDevicePager(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送设备休眠时间
     */
    public <Time> void sendDeviceSleepTime(Time time) {
        try {
            // Time is a type parameter, so any object is forwarded unchanged.
            bluetoothPresenter.sendSleepTime(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 返回BLE 连接的时间
     *
     * @return time
     */
    public String getConnectTime() {
        String time = "";
        try {
            // The initial empty string is always overwritten, either by the client's value or by
            // the literal text "null" when the call throws, never by a null reference.
            time = bluetoothPresenter.getConnectTime();
        } catch (Exception e) {
            e.printStackTrace();
            time = "null";
        }
        return time;
    }


    public void sendMaxData() {
        try {
            // Forwarded like the other commands; any exception is printed and dropped.
            bluetoothPresenter.sendMaxData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
