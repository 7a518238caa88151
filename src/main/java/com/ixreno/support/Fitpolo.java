/*
 * Sets up the shared BleDeviceManager and offers a reflective refresh of the app's entry in the
 * system Bluetooth manager. refreshBleAppFromSystem gets the hidden manager through
 * BluetoothReflect and asks whether a BLE app is already present. If none is, it reads the
 * adapter's private token and calls updateBleAppCount with false and then true, choosing the
 * overload by API level. Every reflective failure is caught and printed, so the method never
 * throws.
 */
package com.ixreno.support;

import app.ble.gatt.connect.BleDeviceManager;
import app.util.BluetoothReflect;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Fitpolo {

    public static void init(Context context) {
    }

    public static void init(Application application) {
        // init must run before the chained configuration, which uses these values as passed: debug
        // on, one retry with 5000, connect timeout 20000 and operation timeout 5000.
        BleDeviceManager.getInstance().init(application);
        //初始化配置
        BleDeviceManager.getInstance().setDebug(true)
                .setRetry(1, 5000L).setConnectTimeout(20000L).setOperationTimeout(5000);
    }

    /**
     * 查询系统列表刷新下自己的
     */
    public static void refreshBleAppFromSystem(Context context, String packageName) {
        // Below API 23 nothing is done, and the same holds when there is no adapter or it is
        // disabled.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        if (!adapter.isEnabled())
            return;
        try {
            Object manager = BluetoothReflect.getBluetoothManager(adapter);
            Method isBleAppPresent = manager.getClass().getDeclaredMethod("isBleAppPresent");
            isBleAppPresent.setAccessible(true);
            // When the manager already reports a BLE app as present, the refresh is skipped.
            boolean ret = (boolean) isBleAppPresent.invoke(manager);
            if (ret) {
                return;
            }
            // The adapter's private mToken is passed as the IBinder argument of both update calls.
            Field mTokenField = BluetoothAdapter.class.getDeclaredField("mToken");
            mTokenField.setAccessible(true);
            Object token = mTokenField.get(adapter);
            // From API 26 the overload also takes the package name. The false call comes before
            // the true call, so the sequence always ends with the register step.
            if (Build.VERSION.SDK_INT >= 26) {
                Method unregister = manager.getClass().getDeclaredMethod("updateBleAppCount", IBinder.class, boolean.class, String.class);
                unregister.setAccessible(true);
                unregister.invoke(manager, token, false, packageName);
                Method register = manager.getClass().getDeclaredMethod("updateBleAppCount", IBinder.class, boolean.class, String.class);
                register.setAccessible(true);
                register.invoke(manager, token, true, packageName);
                return;
            }
            if (Build.VERSION.SDK_INT < 23) {
                return;
            }
            try {
                // On API 23 to 25 the two-argument overload is tried first; when it is absent, the
                // catch below repeats both calls with the package-name overload.
                Method unregister = manager.getClass().getDeclaredMethod("updateBleAppCount", IBinder.class, boolean.class);
                unregister.setAccessible(true);
                unregister.invoke(manager, token, false);
                Method register = manager.getClass().getDeclaredMethod("updateBleAppCount", IBinder.class, boolean.class);
                register.setAccessible(true);
                register.invoke(manager, token, true);
            } catch (NoSuchMethodException e) {
                Method unregister = manager.getClass().getDeclaredMethod("updateBleAppCount", IBinder.class, boolean.class, String.class);
                unregister.setAccessible(true);
                unregister.invoke(manager, token, false, packageName);
                Method register = manager.getClass().getDeclaredMethod("updateBleAppCount", IBinder.class, boolean.class, String.class);
                register.setAccessible(true);
                register.invoke(manager, token, true,packageName);
            }
        } catch (Throwable e) {
            // Catching Throwable also covers InvocationTargetException and errors raised by the
            // hidden calls, so callers never see a failure.
            e.printStackTrace();
        }
    }

}
