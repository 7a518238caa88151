/*
 * Calls hidden Bluetooth methods through reflection. findDeclaredMethod looks up a method declared
 * on a given class and makes it callable. getBluetoothManager uses it to fetch the adapter's
 * internal manager object, and setPin uses it to pass a pairing pin to a device.
 */
package app.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 蓝牙相关的反射
 *
 */
public class BluetoothReflect {

    @SuppressLint({"PrivateApi"})
    public static Object getBluetoothManager(BluetoothAdapter adapter) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?>[] types = new Class[0];
        // The empty type array selects the zero-argument overload of the hidden method.
        Method getBluetoothManager = BluetoothReflect.findDeclaredMethod(BluetoothAdapter.class, "getBluetoothManager", types);
        Object manager = getBluetoothManager.invoke(adapter);

        return manager;
    }

    public static Method findDeclaredMethod(Class<?> clz, String methodName, Class<?> ... parameterTypes) throws NoSuchMethodException {
        // getDeclaredMethod searches only methods declared by clz itself, not inherited ones, and
        // throws NoSuchMethodException when none matches; setAccessible lets a private or hidden
        // method be invoked.
        Method method = clz.getDeclaredMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    /**
     * Answers a pairing request by calling the device class's setPin(byte[]) with the pin's bytes.
     */
    public static boolean setPin(Class<?> clz, BluetoothDevice device, String pin) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method setPin = BluetoothReflect.findDeclaredMethod(clz, "setPin", byte[].class);
        // getBytes uses the platform default charset, and the Boolean returned by invoke is
        // unboxed for the result.
        return (boolean) setPin.invoke(device, pin.getBytes());
    }
}
