/*
 * Runs a Bluetooth LE device search and reports each named device it finds to an
 * IHwUgBluetoothSearchCallback. startSearch stores the adapter, callback and time limit, then
 * restartScan leads to startScanDevice. That method picks the ScanCallback path on API 21 and up,
 * or the older LeScanCallback path below it. Both scan callbacks pass results through
 * handleScanResult, which can drop repeat addresses before notifying the listener. A main-looper
 * Handler runs stopScanTask after scanTime milliseconds. That task calls finishScan, which reports
 * scanEnd and stops the scanner.
 */
package app.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.ixreno.support.entity.BleDevice;
import com.ugee.pentabletinterfacelibrary.IHwUgBluetoothSearchCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.ble.ScanConfig;
import app.ble.log.AppLog;

/**
 * 设备发现与过滤组件。
 * <p>
 * 负责扫描启动、结果过滤、去重、扫描结束以及外部回调分发。
 *
 */
public final class BleDeviceScanner {

    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner leScanner;
    public ArrayList<BleDevice> bleDeviceList;
    public Handler handler;
    /**
     * Default time limit; startSearch replaces it with the caller's value before each search.
     */
    public long scanTime = ScanConfig.timeoutMillis;
    public ModernScanCallback scanCallback;
    public volatile LegacyScanCallback leCallback;
    /**
     * Static, so it is shared by every scanner instance; it is only cleared when a legacy result
     * arrives with no search callback set.
     */
    public static volatile boolean scanEnabled = true;

    /** 是否过滤重复设备 */
    public static volatile boolean filterDuplicates = true;

    /** 扫描过程中的设备缓存 */
    public HashMap<String, BleDevice> bleDeviceMap;

    /** 扫描时间结束运行的 runnable */
    public Runnable stopScanTask = () -> {
        // Runs on the main looper after scanTime; with a scanTime of 10000 the scan ends about ten
        // seconds after it starts.
        finishScan();
        AppLog.getInstance().debug("runnableStopScan stopScan");
    };

    /** 已扫描的设备 */
    public volatile List<BluetoothDevice> deviceList;

    public IHwUgBluetoothSearchCallback searchCallback;

    /**
     * 扫描设备
     *
     * @param adapter        蓝牙适配器
     * @param callback       搜索展示回调接口
     * @param scanTimeMillis 扫描时间
     */
    public void startSearch(BluetoothAdapter adapter,
                            IHwUgBluetoothSearchCallback callback,
                            long scanTimeMillis) {
        // handleScanResult reads deviceList without a null check when filtering, so it must exist
        // before any scan starts.
        if (deviceList == null) deviceList = new ArrayList<>();
        AppLog.getInstance().info("searchInit start.");
        searchCallback = callback;
        scanTime = scanTimeMillis;
        // Clears the addresses kept from the previous search, so a device found then is reported
        // again in this one.
        clearDeviceList();
        AppLog.getInstance().info("clearDeviceList end.");
        bluetoothAdapter = adapter;
        scanEnabled = true;
        restartScan();
    }

    /** 分发 Flash 标志回调 */
    public void dispatchFlashFlag(boolean flashFlag) {
        if (searchCallback != null) searchCallback.onGetBleFlashFlag(flashFlag);
    }

    /** 释放回调引用 */
    public void release() {
        leCallback = null;
        stopScanTask = null;
        searchCallback = null;
    }

    /**
     * 停止扫描设备
     */
    public void stopScan() {
        // Stops only the scanner kind that matches the running API level, using the same callback
        // object that started it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner scanner = leScanner;
            if (scanner != null) {
                scanner.stopScan(scanCallback);
                AppLog.getInstance().debug("scanner.stopScan(scanCallback);");
            }
        } else if (bluetoothAdapter != null && leCallback != null) {
            bluetoothAdapter.stopLeScan(leCallback);
            AppLog.getInstance().debug("mBluetoothAdapter.stopLeScan(fitLeScanCallback);");
        }
    }

    /** 通知上层搜索已开始 */
    public void notifyScanStart() {
        IHwUgBluetoothSearchCallback cb = searchCallback;
        if (cb == null) {
            AppLog.getInstance().error("error!");
        } else cb.scanStart();
    }

    /** 上报扫描到的设备 */
    public void notifyDeviceFound(BluetoothDevice device, int rssi, byte[] bytes) {
        IHwUgBluetoothSearchCallback cb;
        // Catches anything the listener throws, so the exception does not reach the Bluetooth scan
        // callback that called in.
        try {
            cb = searchCallback;
            if (cb == null) {
                AppLog.getInstance().error("error!");
            } else {
                cb.onGetBleDevice(device, rssi, bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 扫描结束回收 bleDevice */
    public void finishScan() {
        HashMap<String, BleDevice> devices = bleDeviceMap;
        ArrayList<BleDevice> mData = bleDeviceList;
        if (devices != null && mData != null) {
            // Moves the cached devices into bleDeviceList before the end is reported.
            mData.addAll(devices.values());
            AppLog.getInstance().debug("mData.size() : " + mData.size());
        }
        IHwUgBluetoothSearchCallback searchCb = searchCallback;
        if (searchCb != null) searchCb.scanEnd();
        // Reports scanEnd first, then stops the scanner.
        stopScan();
    }

    /** 启动 scanner 扫描 */
    @RequiresApi(21)
    public final void startModernScan() {
        BluetoothAdapter adapter = bluetoothAdapter;
        if (adapter == null) AppLog.getInstance().error("mBluetoothAdapter is null!");
        else {
            // The scanner is kept in leScanner so that stopScan can stop it later.
            BluetoothLeScanner ugBleScanner = adapter.getBluetoothLeScanner();
            leScanner = ugBleScanner;
            if (ugBleScanner == null) {
                AppLog.getInstance().error("scanner is null!");
                return;
            }
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            } else {
                // Drops any stop timer still pending, so an older timer cannot end this new scan
                // early.
                handler.removeCallbacks(stopScanTask);
            }
            // Stops any scan still running and reports its end before a new scan starts.
            finishScan();
            ugBleScanner.startScan(scanCallback);
            notifyScanStart();
            // The stop timer is only posted when a listener is set; otherwise the scan keeps
            // running until stopScan is called.
            if (searchCallback != null) {
                AppLog.getInstance().debug("--mIUgBleInterface != null : scanTime : " + scanTime);
                handler.postDelayed(stopScanTask, scanTime);
            } else {
                Log.e("AndroidRuntime", "mIUgBleInterface : null");
            }
        }
    }

    /** 启动传统扫描 */
    public final void startLegacyScan() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        } else {
            handler.removeCallbacks(stopScanTask);
        }
        finishScan();
        // Reuses one legacy callback object so that stopLeScan receives the same instance that
        // startLeScan registered.
        if (leCallback == null) {
            leCallback = new LegacyScanCallback();
        }
        BluetoothAdapter adapter = bluetoothAdapter;
        if (adapter != null) {
            adapter.startLeScan(leCallback);
            notifyScanStart();
            if (searchCallback != null) {
                AppLog.getInstance().debug("--mIUgeeBleInterface != null : scanTime : " + scanTime);
                handler.postDelayed(stopScanTask, scanTime);
            } else {
                Log.e("AndroidRuntime", "mIUgeeBleInterface : null");
            }
        } else Log.e("AndroidRuntime", "BluetoothAdapter : null");
    }

    /** 清理设备列表 */
    public final void clearDeviceList() {
        List<BluetoothDevice> list = deviceList;
        if (list != null) {
            list.clear();
        }
    }

    /** 开始扫描设备 */
    public final void startScanDevice() {
        AppLog.getInstance().info("startScanDevice...");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Creates the callback only once, for the same reason: scanner.stopScan must receive
            // the object that started the scan.
            if (scanCallback == null) scanCallback = new ModernScanCallback();
            startModernScan();
        } else startLegacyScan();
        // The map and list are reset after the scan has been started.
        bleDeviceMap = new HashMap<>();
        ArrayList<BleDevice> list = bleDeviceList;
        if (list != null) {
            list.clear();
        } else {
            bleDeviceList = new ArrayList<>();
        }
    }

    /** 重置数据并开始扫描 */
    public final void restartScan() {
        bleDeviceList = new ArrayList<>();
        startScanDevice();
    }

    /**
     * Reports one scan hit, filtered by address when filterDuplicates is set.
     */
    public final void handleScanResult(BluetoothDevice device, int rssi, byte[] bytes) {
        boolean flag = true;
        if (filterDuplicates) {
            // Linear search over every device seen so far; it does not stop at the first match.
            for (int i = 0; i < deviceList.size(); i++) {
                BluetoothDevice device1 = deviceList.get(i);
                if (device.getAddress().equals(device1.getAddress())) {
                    flag = false;
                }
            }
            // Example: if deviceList holds A and B, a hit for B is dropped, while a hit for C is
            // added and reported, leaving three entries.
            if (flag) {
                AppLog.getInstance().error("device : " + device.getName());
                deviceList.add(device);
                notifyDeviceFound(device, rssi, bytes);
            }
        } else {
            // Without filtering, every advertisement is passed on, so one device can be reported
            // many times.
            notifyDeviceFound(device, rssi, bytes);
        }
    }

    /**
     * Scan results on API levels below 21; the callback is registered through
     * BluetoothAdapter.startLeScan.
     */
    public class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {

        public LegacyScanCallback() {
            AppLog.getInstance().error("FitLeScanCallback");
        }

        @Override
        public void onLeScan(BluetoothDevice device, int i, byte[] bytes) {
            AppLog.getInstance().debug("device ： " + device);
            if (device != null) {
                // Devices with no name, or an empty one, are skipped.
                if (TextUtils.isEmpty(device.getName())) {
                    return;
                }
                if (getSearchCallback(BleDeviceScanner.this) == null) {
                    AppLog.getInstance().debug("iUgBleImpl : null");
                    // With no listener set, the shared flag is cleared and nothing is forwarded.
                    if (isScanEnabled()) {
                        setScanEnabled(false);
                    }
                } else {
                    forwardScanResult(BleDeviceScanner.this, device, i, bytes);
                }
            }
        }
    }

    /**
     * Scan results on API 21 and up.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public class ModernScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            String deviceName = device.getName();
            // Same name rule as the legacy path.
            if (deviceName != null && !deviceName.equals("")) {
                int rssi = result.getRssi();
                // Passes null for the scan-record bytes, so listeners on this path never receive
                // advertisement data.
                forwardScanResult(BleDeviceScanner.this, device, rssi, null);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are only counted in the log; none of them are forwarded.
            super.onBatchScanResults(results);
            AppLog.getInstance().verbose("scan onBatchScanResults==" + results.size());
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failure is only logged. The stop timer and scanEnd still follow on the normal
            // schedule.
            super.onScanFailed(errorCode);
            AppLog.getInstance().error("onScanFailed， errorCode==" + errorCode);
        }
    }

    /**
     * Static bridges let the inner callbacks reach the outer instance's members through an
     * explicit reference.
     */
    public static void forwardScanResult(BleDeviceScanner scanner, BluetoothDevice device, int rssi, byte[] bytes) {
        scanner.handleScanResult(device, rssi, bytes);
    }

    public static IHwUgBluetoothSearchCallback getSearchCallback(BleDeviceScanner scanner) {
        return scanner.searchCallback;
    }

    public static boolean isScanEnabled() {
        return scanEnabled;
    }

    public static boolean setScanEnabled(boolean value) {
        scanEnabled = value;
        return value;
    }
}
