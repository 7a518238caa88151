/*
 * Drives a BLE pen tablet from search to live data: startSearch turns Bluetooth on, sets up the
 * adapter, checks location permission and starts the scanner, while startConnect resolves the
 * device address, runs status checks and hands a ConnectTask to the device manager. The manager
 * registers itself as the device manager's TabletDriverCallback, so onGattReady passes the GATT to
 * the GATT handler together with the listeners built by initCallbacks. GATT events come back
 * through connectCallback, and pen, key and status data through dataListener; both forward to the
 * caller's callback, which is held only weakly in callbackRef. disconnect, closeDevice and release
 * clear those listeners, which is why each entry point calls initCallbacks first.
 */
package app.ble.tablet;

import app.ble.gatt2.ConnectTask;
import app.ble.gatt.connect.BleDeviceManager;
import app.ble.gatt.connect.TabletDriverCallback;
import app.ble.log.AppLog;
import app.ble.model.ConnectRequest;
import app.ble.model.ContextHolder;
import app.ble.model.SearchRequest;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ble.command.BleGattHandler;
import app.ble.command.CommandWriter;
import app.ble.command.StateListener;
import app.ble.gatt.GattEventListener;
import app.ble.scan.BleDeviceScanner;

import com.ixreno.support.BluetoothOpenReceiver;
import com.ixreno.support.R;
import com.ugee.pentabletinterfacelibrary.IScanningBarcode;
import com.ugee.pentabletinterfacelibrary.ITabletDataCallback;

import java.lang.ref.WeakReference;

/**
 * 类描述 : 连接、管理平板设备
 */

public class BleTabletManager extends BleConnectBase implements TabletDriverCallback {

    public final BleDeviceScanner scanner;
    public final BleDeviceManager deviceManager;

    /**
     * Stays null until initBluetoothAdapter runs from startSearch or startConnect, so checks that
     * depend on the adapter fail before then.
     */
    public volatile BluetoothAdapter bluetoothAdapter;

    /**
     * Held weakly: the caller must keep its own strong reference to the callback, otherwise get()
     * may return null and status and pen data are only logged or dropped.
     */
    public WeakReference<ITabletDataCallback> callbackRef;
    /**
     * The three listeners are created lazily by initCallbacks and nulled by clearListeners; code
     * that reads them must call initCallbacks first or it sees null.
     */
    public GattEventListener connectCallback;
    public ConnectTask connectTask;//连接任务
    public IScanningBarcode barcodeCallback;
    public CommandWriter dataListener;//数据通知
    public StateListener flagListener;
    public final BleGattHandler transport;
    /**
     * Copied from BluetoothOpenReceiver.bluetoothOn at construction and again in disconnect and
     * closeDevice, and overwritten by openBluetooth and enableBluetooth; disconnect and
     * closeDevice use it to decide whether to tear down the device manager.
     */
    public boolean bleEnableRequested;

    /**
     * A null scanner is only reported, not rejected; isScannerNull() exists so listeners can
     * skip work when it is null.
     */
    public BleTabletManager(BleDeviceScanner scanner, BleDeviceManager deviceManager, BleGattHandler transport) {
        if (scanner == null) {
            System.err.print("structure error");
        }
        this.scanner = scanner;
        this.deviceManager = deviceManager;
        this.transport = transport;
        this.bleEnableRequested = BluetoothOpenReceiver.bluetoothOn;
        // Registers this object as the device manager's listener so onGattReady, onStatus and
        // onMessage arrive here.
        initDeviceListener();
    }

    public boolean sendScanningBarcode() {
        if (transport == null) {
            AppLog.getInstance().warn("error");
            return false;
        }
        AppLog.getInstance().debug("sendScanningBarcode");
        // Returns whatever the GATT handler reports; false from this method itself means only that
        // the handler is missing.
        return transport.enableBarCode();
    }

    public void setScanningBarcodeCallback(@NonNull IScanningBarcode callback) {
        this.barcodeCallback = callback;
    }

    public void setFilterDuplicates(boolean enabled) {
        BleDeviceScanner.filterDuplicates = enabled;
    }

    /**
     * 搜索蓝牙设备
     *
     * @param searchRequest
     */
    @Override
    public synchronized void startSearch(@NonNull SearchRequest searchRequest) {
        // Recreates the listeners in case an earlier disconnect or release cleared them.
        this.initCallbacks();
        // A null holder gives a null context; openBluetooth then returns at once and
        // initBluetoothAdapter only prints the failure.
        final Context context = extractContext(searchRequest.getValue());
        AppLog.getInstance().info("searchBleDeviceInit start.");
        //开启蓝牙
        openBluetooth(context);
        //设置蓝牙适配器
        this.initBluetoothAdapter(context);
        AppLog.getInstance().info("createBluetoothAdapter end.");

        // The location check runs only for an Activity on Android 6.0 (M) or later; other contexts
        // go straight to scanning.
        if (context instanceof Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // If either location permission is missing, both are requested and the method
                    // returns without scanning, so the caller has to call searchBleDevice again
                    // once they are granted.
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION},
                            1);
                    return;
                }
            }
        } else {
            AppLog.getInstance().warn("context is not activity!");
        }
        // Uses the adapter set up above; it is null if the system returned no BluetoothManager.
        this.scanner.startSearch(getBluetoothAdapter(), searchRequest.getSearchCallback(), searchRequest.getTimeout());
        AppLog.getInstance().info("createBluetoothAdapter end.");
    }

    /**
     * 连接蓝牙设备
     *
     * @param connectModel
     */
    @Override
    public void startConnect(ConnectRequest connectModel) {
        this.initCallbacks();
        AppLog.getInstance().info("connectBleDevice start.");
        //获取设备地Id址地址
        String address;
        // The BluetoothDevice wins when set; otherwise the BleDevice must be non-null to supply
        // the address.
        if (connectModel.getBluetoothDevice() != null) {
            address = connectModel.getBluetoothDevice().getAddress();
        } else {
            address = connectModel.getBleDevice().getAddress();
        }
        // Unlike startSearch, this path needs a non-null holder from getValue().
        Context context = connectModel.getValue().getContext();
        //开启蓝牙
        openBluetooth(context);
        AppLog.getInstance().info("connectBleDevice mesOpenBle end.");
        AppLog.getInstance().info("connect address : " + address +
                ",connectModel.getDataReImpl() : " + connectModel.getTabletCallback());
        // Stored before the checks below so that onStatus, which reads callbackRef, can report
        // status 4 or -1 to this caller.
        this.callbackRef = new WeakReference<>(connectModel.getTabletCallback());
        //判断蓝牙适配器是否初始化/初始化适配器
        initBluetoothAdapter(context);
        AppLog.getInstance().info("createBluetoothAdapter mesOpenBle end.");

        // 设备地址为空则返回
        if (TextUtils.isEmpty(address)) {
            // An empty or null address ends the connect with status 4.
            onStatus(4);
            AppLog.getInstance().info("connectBleDevice err 4.");
            return;
        }
        // 检查蓝牙是否已打开
        if (!isBluetoothOpen()) {
            // isBluetoothOpen reads the adapter that initBluetoothAdapter has just set, so it is
            // false when the adapter is missing or switched off; either way status -1 is sent and
            // no connection starts.
            onStatus(-1);
            AppLog.getInstance().warn("error");
            AppLog.getInstance().info("connectBleDevice isBluetoothOpen false.");
            return;
        }
        boolean isConnDevice = isDeviceConnected(context, address);
        if (isConnDevice) {
            // An already connected GATT is only reported with status 6; the connect below still
            // goes ahead.
            onStatus(6);
            AppLog.getInstance().info("connectBleDevice isConnDevice true.");
        }
        AppLog.getInstance().info("connectBleDevice isConnDevice false.");

        /**
         * 连接
         */
        connectTask = new ConnectTask(connectCallback);
        // The new task wraps the connectCallback that initCallbacks ensured at the top of this
        // method, and replaces any previous task.
        this.connectTask.attachContext(context);
        AppLog.getInstance().info("bluetoothConnect.connectInit start.");
        // 连接
        this.scanner.stopScan();
        // Any running scan is stopped before the device manager opens the connection, which is
        // given the address and the task built above.
        this.deviceManager.connectDevice(context, connectModel.getConnected(),
                getBluetoothAdapter(), address, connectTask);
        // Points the GATT handler at dataListener so pen, key and barcode data reach the caller's
        // callback.
        if (this.transport != null) this.transport.setCallback(dataListener);
        AppLog.getInstance().info("connectBleDevice end.");
    }

    //断开连接
    public void disconnect() {
        // Re-reads the receiver's flag; the device manager and the GATT handler's heartbeat and
        // pager state are reset only while it reports Bluetooth on.
        bleEnableRequested = BluetoothOpenReceiver.bluetoothOn;
        if (bleEnableRequested) {
            this.deviceManager.disconnect();
            this.transport.heartbeatReceived = false;
            this.transport.pagerIndex = 0;
        }
        if (this.transport != null)
            this.transport.disconnect();
        // A null connectTask means startConnect has not run; that case is only logged.
        if (connectTask != null) this.connectTask.reset();
        else AppLog.getInstance().debug("error");
        // After this, getTabletCallback returns null and the listeners stay null until the next
        // entry point recreates them.
        clearCallbackRef();
        clearListeners();
        AppLog.getInstance().info("disConnect() end.");
    }

    public boolean isBleMode() {
        return this.transport.isBleMode();
    }

    /**
     * Goes further than disconnect: it resets the GATT handler instead of disconnecting it, closes
     * the device manager and releases the scanner.
     */
    public void closeDevice() {
        bleEnableRequested = BluetoothOpenReceiver.bluetoothOn;
        if (bleEnableRequested) {
            this.deviceManager.disconnect();
            this.transport.heartbeatReceived = false;
            this.transport.pagerIndex = 0;
        }
        if (this.transport != null) this.transport.reset();
        if (this.deviceManager != null) {
            this.deviceManager.close();
        }
        if (this.scanner != null) {
            scanner.release();
        }
        clearCallbackRef();
        clearListeners();
        AppLog.getInstance().info("closeDevice() end.");
    }

    /**
     * Rebinds a data callback without reconnecting: listeners are recreated if cleared, the new
     * callback is stored weakly and the GATT handler gets dataListener again.
     */
    public void connectData(ITabletDataCallback iTabletDataCallback) {
        this.initCallbacks();
        this.callbackRef = new WeakReference<>(iTabletDataCallback);
        this.transport.setCallback(dataListener);
        AppLog.getInstance().info("connectData() end.");
    }

    @Override
    public void release() {
        // Unlike disconnect and closeDevice, release does not touch the device manager or the
        // scanner.
        this.transport.disconnect();
        clearCallbackRef();
        clearListeners();
    }

    public void setBleMode(boolean enabled) {
        this.transport.setBleMode(enabled);
    }

    /**
     * 检查蓝牙连接状态
     *
     * @param context
     * @param addr
     * @return
     */
    public boolean isDeviceConnected(Context context, @NonNull String addr) {
        boolean isConnDevice = false;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            AppLog.getInstance().warn("isConnDevice bluetoothManager is null");
        } else {
            AppLog.getInstance().warn("isConnDevice");
            try {
                // This start value can never equal STATE_CONNECTED, so a missing adapter yields
                // false.
                int profile_state = -110;
                if (getBluetoothAdapter() != null) {
                    // Asks the system for the GATT profile state of this address rather than the
                    // device manager's own record.
                    profile_state = bluetoothManager.getConnectionState(getBluetoothAdapter().getRemoteDevice(addr), BluetoothProfile.GATT);
                } else {
                    AppLog.getInstance().warn("error");
                }
                isConnDevice = (profile_state == BluetoothProfile.STATE_CONNECTED);
            } catch (Exception e) {
                // Any exception, such as getRemoteDevice rejecting a malformed address, is printed
                // and the method returns false.
                e.printStackTrace();
            }
        }
        return isConnDevice;
    }

    /**
     * 检查蓝牙设备是否已准备好
     *
     * @return 是否已准备好
     */
    public boolean isDeviceReady() {
        // Uses the device manager's own record of connected GATTs, unlike isDeviceConnected, which
        // asks the system.
        return this.deviceManager.hasConnectedGatts();
    }

    public void nextDevicePager() {
        this.transport.nextDevicePager();
    }

    public void lastDevicePager() {
        this.transport.lastDevicePager();
    }

    public void indexDevicePager(int index) {
        this.transport.indexDevicePager(index);
    }

    @Override
    public void onGattReady(@NonNull BluetoothGatt gatt) {
        AppLog.getInstance().warn("switchBluetoothDeviceNum : " + deviceManager.deviceSwitchNum);
        // Runs before connect because a disconnect may have nulled dataListener and flagListener,
        // which would otherwise be handed over as null.
        this.initCallbacks();
        this.transport.connect(deviceManager.deviceSwitchNum, gatt, dataListener, flagListener);
        // The timeout retry is scheduled only after connect has handed over the GATT and
        // listeners.
        this.transport.scheduleTimeoutRetry();
    }

    public void sendMaxData() {
        this.transport.requestMaxData();
    }

    public <Time> void sendSleepTime(Time sleepTime) {
        // The generic value is only passed through to the GATT handler.
        this.transport.logSleepTime(sleepTime);
    }

    public String getConnectTime() {
        // Fixed string; it does not depend on the connected device.
        return "2";
    }

    public BluetoothDevice getBluetoothDevice() {
        return this.deviceManager.getDevice();
    }

    @Override
    public void onMessage(String battery) {
        // Battery text from the device manager goes to the caller's callback; with no live
        // callback it is only logged.
        if (getTabletCallback() != null) {
            getTabletCallback().tabletBatteryLevelCallback(battery);
        } else {
            AppLog.getInstance().warn("error");
        }
    }

    @Override
    public void onStatus(int connectionState) {
        if (getTabletCallback() != null) {
            // Used both by startConnect's checks and by the GATT listener; the status code is
            // passed through unchanged.
            getTabletCallback().tabletConnectTypeCallback(connectionState);
        } else {
            AppLog.getInstance().warn("error");
        }
    }

    public void attachDataCallback(ITabletDataCallback callback) {
        // Always throws in this class; onConnected calls it whenever callbackRef is set, so a
        // subclass that connects must override it, as BleTabletClient does.
        throw new NullPointerException();
    }

    public final void initDeviceListener() {
        // With no device manager, listener registration is skipped.
        if (this.deviceManager == null) return;
        this.deviceManager.setListener(this);
    }

    //ble设备是否打开
    public final boolean isBluetoothOpen() {
        // False before initBluetoothAdapter has run or while the adapter is off.
        return getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled();
    }

    public final void initCallbacks() {
        /**
         * gatt的连接状态监听
         */
        if (connectCallback == null) {
            connectCallback = new GattEventListener() {
                @Override
                public void onServicesDiscovered() {
                    // Only warns off the main thread; the services are still handled on the
                    // current thread.
                    if ((Looper.myLooper() == null || Looper.myLooper() != Looper.getMainLooper())) {
                        AppLog.getInstance().warn("onServicesDiscovered --> Be careful: currentThread is not MainThread!");
                    }
                    // Works on the GATT object the device manager keeps, since the event carries
                    // none.
                    getDeviceManager().handleServices(getDeviceManager().getBluetoothGatt());
                    AppLog.getInstance().info("onServicesDiscovered end.");
                }

                @Override
                public void onConnected() {
                    // On connect the scan is finished and service discovery started;
                    // onServicesDiscovered continues from there.
                    getScanner().finishScan();
                    boolean discoverServices = getDeviceManager().discoverServices();
                    AppLog.getInstance().info("onConnSuccess discoverServices flag : " + discoverServices);
                    if (getCallbackRef() != null) {
                        // The value passed may be null if the weak reference was cleared or
                        // collected.
                        attachDataCallback(getCallbackRef().get());
                    }
                    AppLog.getInstance().info("onConnSuccess end.");
                    AppLog.getInstance().warn("onConnSuccess sendOrder");
                }

                @Override
                public void onConnectFailure() {
                    // Status 3 goes out first; connectFlag only feeds the log line.
                    onStatus(3);
                    boolean connectFlag = false;
                    if (getDeviceManager() != null) {
                        connectFlag = getDeviceManager().hasConnectedGatts();
                    } else {
                        AppLog.getInstance().warn("error");
                    }
                    AppLog.getInstance().info("onConnFailure end connectFlag : " + connectFlag);
                }

                @Override
                public void onDisconnected() {
                    // Two statuses are sent, always in this order: 3, then -4.
                    onStatus(3);
                    onStatus(-4);
                    boolean connectFlag = false;
                    if (getDeviceManager() != null) {
                        connectFlag = getDeviceManager().hasConnectedGatts();
                    } else {
                        AppLog.getInstance().warn("error");
                    }
                    AppLog.getInstance().info("onDisConn end connectFlag : " + connectFlag);
                }

                @Override
                public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
                    // Characteristic changes are forwarded to the GATT handler unchanged; nothing
                    // is parsed here.
                    getTransport().onCharacteristicChanged(characteristic);
                }

                @Override
                public void onReadRemoteRssi(int rssi, int status) {
                    AppLog.getInstance().debug("rssi : " + rssi + ", status : " + status);
                }
            };
        }
        if (dataListener == null) {
            dataListener = new CommandWriter() {
                @Override
                public void onStatus(int connectionState) {
                    // Reads the callback through the outer class on each event, so a callback
                    // swapped in by connectData takes effect at once.
                    if (getDataCallback() != null) {
                        getDataCallback().tabletConnectTypeCallback(connectionState);
                    } else {
                        AppLog.getInstance().warn("error");
                    }
                }

                @Override
                public void onMessage(String battery) {
                    if (getDataCallback() != null) {
                        getDataCallback().tabletBatteryLevelCallback(battery);
                    } else {
                        AppLog.getInstance().warn("error");
                    }
                }

                @Override
                public void onPenData(final byte buttons, final int x, final int y, final short pressure) {
                    // Pen points with no live callback are dropped without a log line, unlike
                    // status and battery messages.
                    if (getDataCallback() != null) {
                        getDataCallback().pointDataCallback(buttons, x, y, pressure);
                    }
                }

                @Override
                public void onKeyEvent(final byte button, final int x, final int y) {
                    if (getDataCallback() != null) {
                        getDataCallback().hardKeyDataCallback(button, x, y);
                    }
                }

                @Override
                public void onMaxValues(final int maxScreenPressure, final int maxScreenTiltX,
                                        final int maxScreenTiltY, final int maxScreenPositionX,
                                        final int maxScreenPositionY) {
                    AppLog.getInstance().debug("ScreenMax");
                    if (getDataCallback() != null) {
                        getDataCallback().tabletMaxAttrCallback(
                                maxScreenPressure, maxScreenTiltX, maxScreenTiltY, maxScreenPositionX, maxScreenPositionY);
                    }
                }

                @Override
                public void onDeviceName(String name) {
                    if (getDataCallback() != null) {
                        getDataCallback().tabletBatteryLevelCallback(name);
                    }
                }

                @Override
                public void onErrorData(String errorData) {
                    // Error data is only logged and never reaches the caller.
                    AppLog.getInstance().warn("battery : " + errorData);
                }

                @Override
                public void onBarCode(String barCode) {
                    // Barcodes go to barcodeCallback, which is held strongly, not to the weakly
                    // held tablet callback.
                    if (getBarcodeCallback() != null) {
                        getBarcodeCallback().sendBarcodeCallBack(barCode);
                    } else {
                        AppLog.getInstance().warn("error");
                    }
                }

            };
        }
        if (flagListener == null) {
            flagListener = new StateListener() {
                @Override
                public void onStateChanged(final boolean isSupportSuper) {
                    // Skips the flag when no scanner exists.
                    if (isScannerNull()) return;
                    getScanner().dispatchFlashFlag(isSupportSuper);
                }
            };
        }
    }

    public final boolean isScannerNull() {
        return scanner == null;
    }

    public final ITabletDataCallback getTabletCallback() {
        // Null both before any connect and after clearCallbackRef or garbage collection of the
        // callback.
        return callbackRef == null ? null : callbackRef.get();
    }

    private BleDeviceScanner getScanner() {
        return scanner;
    }

    private ITabletDataCallback getDataCallback() {
        return BleTabletManager.this.getTabletCallback();
    }

    private BleDeviceManager getDeviceManager() {
        return deviceManager;
    }

    private IScanningBarcode getBarcodeCallback() {
        return barcodeCallback;
    }

    private WeakReference<ITabletDataCallback> getCallbackRef() {
        return callbackRef;
    }

    public final void clearListeners() {
        // The next initCallbacks call builds fresh instances.
        flagListener = null;
        dataListener = null;
        connectCallback = null;
    }

    private BleGattHandler getTransport() {
        return transport;
    }

    public final void initBluetoothAdapter(Context context) {
        // A null context is turned into a caught exception and only printed; bluetoothAdapter
        // keeps its previous value then, and also when no BluetoothManager is available.
        try {
            if (context != null) {
                final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager != null) {
                    this.bluetoothAdapter = bluetoothManager.getAdapter();
                } else {
                    AppLog.getInstance().warn("bluetoothManager is null");
                }
            } else {
                throw new Exception("context is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void clearCallbackRef() {
        // Clears the referent but keeps the reference object, so getTabletCallback returns null
        // until a new callback is stored.
        if (this.callbackRef != null) this.callbackRef.clear();
    }

    public final Context extractContext(ContextHolder contextHolder) {
        return contextHolder == null ? null : contextHolder.getContext();
    }

    public final boolean enableBluetooth(Context context) {
        //检测当前手机设备是否已经支持蓝牙
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            AppLog.getInstance().warn("BluetoothAdapter adapter : " + adapter);
            return false;
        }
        if (!adapter.isEnabled()) {
            Intent openBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            openBluetoothIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            context.startActivity(openBluetoothIntent);
            return true;
        } else {
            bleEnableRequested = true;
        }
        return true;
    }

    public final BluetoothAdapter getBluetoothAdapter() {
        return this.bluetoothAdapter;
    }

    /**
     * Example: on a BLE-capable device with Bluetooth already on, enableBluetooth sets
     * bleEnableRequested to true and returns true, then this method sets it back to false; the
     * flag ends true only when there is no adapter.
     */
    public final void openBluetooth(Context context) {
        if (context == null || context.getPackageManager() == null) return;
        //判断手机设备是否支持BLE(Bluetooth Low Energy)
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && Build.VERSION.SDK_INT >= 19) {
            AppLog.getInstance().warn(context.getString(R.string.deviceNoBle));
            return;
        }
        if (!enableBluetooth(context)) {
            AppLog.getInstance().warn(context.getString(R.string.bleOpen));
            bleEnableRequested = true;
        } else bleEnableRequested = false;
        AppLog.getInstance().info("mesOpenBle end.");
    }

}
