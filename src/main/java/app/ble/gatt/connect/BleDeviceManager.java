/*
 * Opens and tracks GATT connections to BLE devices by address, then, once services are known,
 * picks which characteristics to subscribe to and reports the result to a TabletDriverCallback.
 * connectDevice runs createGatt, which either opens a new connection or reconnects tracked ones,
 * and then requests service discovery on every tracked connection. handleServices must run after
 * discovery has filled the service list; it walks the services, subscribes through
 * handleCharacteristic, and normally ends in notifyGattCallback with status 9 or -9. The gatt
 * field, gattList, bleAdapted, deviceType and deviceSwitchNum are shared state that these steps
 * read and overwrite in turn.
 */
package app.ble.gatt.connect;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import app.ble.gatt2.BleHelper;
import app.ble.gatt2.BleUuids;
import app.ble.callback.BleConnectCallback;
import app.ble.callback.NotifyCallback;
import app.ble.callback.WriteCallback;
import app.ble.exception.CustomException;
import app.ble.log.AppLog;
import app.ble.operation.BleOperation;
import app.ble.util.BleLog;
import app.ble.util.LruMap;

import com.ixreno.support.BluetoothOpenReceiver;
import com.ixreno.support.entity.BleDevice;

import java.util.ArrayList;
import java.util.List;

public final class BleDeviceManager {

    /**
     * Every handle opened by createGatt, in insertion order; getBluetoothGatt falls back to the
     * last entry, and close removes the entry it closes.
     */
    public final List<BluetoothGatt> gattList;

    //获取蓝牙对象
    public BluetoothAdapter bluetoothAdapter;

    /**
     * Set only when createGatt opens a new address; a reconnect to a known address leaves it
     * unchanged.
     */
    public BluetoothDevice device;

    //获取Gatt
    public volatile BluetoothGatt gatt;
    //是否适配

    public boolean bleAdapted;

    /**
     * Static, so every instance shares this one lock; close acquires it briefly before closing.
     */
    public static final Object connectionLock = new Object();
    /**
     * May be null, in which case statuses and messages are dropped; clearListener sets it back to
     * null.
     */
    public TabletDriverCallback listener;

    /**
     * Code for the subscribed characteristic family, set by setNotification: 1 or 4 for
     * 00000003/00000002, 2 for ffe1, 3 for fff1, 5 for nusTx, 6 for vendorCharNotify; connectDevice
     * and handleServices reset it to 1.
     */
    public int deviceSwitchNum;
    /**
     * 0 until handleServices sees a 00000001 characteristic or a multi-service layout; when it is
     * 1, setNotification picks switch number 4.
     */
    public int deviceType;

    /**
     * Starts with no tracked connections and bleAdapted false, and calls BleHelper.init on every
     * construction.
     */
    public BleDeviceManager() {
        gattList = new ArrayList<>();
        bleAdapted = false;
        gattList.clear();
        BleHelper.init();
    }

    /**
     * The shared connection manager that Fitpolo sets up and the state-4 handshake connects
     * through; each device's connection there is one BleOperation, kept by address.
     */
    public static BleDeviceManager instance;
    public Context context;
    public int retryCount;
    public long retryIntervalMillis;
    public long connectTimeoutMillis = 10000L;
    public long operationTimeoutMillis = 5000L;
    public final LruMap<String, BleOperation> operations = new LruMap<>(7);

    public static synchronized BleDeviceManager getInstance() {
        if (instance == null) {
            instance = new BleDeviceManager();
        }
        return instance;
    }

    public void init(Application application) {
        this.context = application;
    }

    public BleDeviceManager setDebug(boolean debug) {
        BleLog.debugEnabled = debug;
        return this;
    }

    public BleDeviceManager setRetry(int count, long intervalMillis) {
        this.retryCount = count;
        this.retryIntervalMillis = intervalMillis;
        return this;
    }

    public BleDeviceManager setConnectTimeout(long millis) {
        this.connectTimeoutMillis = millis;
        return this;
    }

    public BleDeviceManager setOperationTimeout(long millis) {
        this.operationTimeoutMillis = millis;
        return this;
    }

    /**
     * A new connection replaces the device's earlier one, which is destroyed.
     */
    public synchronized void connect(BleDevice bleDevice, BleConnectCallback callback) {
        BleOperation operation = new BleOperation(this, bleDevice);
        BleOperation previous = operations.put(bleDevice.getAddress(), operation);
        if (previous != null) {
            previous.destroy();
        }
        operation.connect(callback);
    }

    public synchronized void notifyCharacteristic(BleDevice bleDevice, String service, String characteristic, NotifyCallback callback) {
        BleOperation operation = operations.get(bleDevice.getAddress());
        if (operation == null) {
            callback.onNotifyFailure(new CustomException("This device not connect!"));
        } else {
            operation.notify(service, characteristic, callback);
        }
    }

    public synchronized void writeCharacteristic(BleDevice bleDevice, String service, String characteristic, String hex, WriteCallback callback) {
        BleOperation operation = operations.get(bleDevice.getAddress());
        if (operation == null) {
            callback.onWriteFailure(new CustomException("This device not connect!"));
        } else {
            operation.write(service, characteristic, hex, callback);
        }
    }

    public synchronized void disconnectAll() {
        for (BleOperation operation : operations.values()) {
            operation.disconnect();
        }
    }

    /**
     * Drops every connection; the settings and the context stay.
     */
    public synchronized void release() {
        for (BleOperation operation : operations.values()) {
            operation.destroy();
        }
        operations.clear();
    }

    public void setListener(TabletDriverCallback listener) {
        this.listener = listener;
    }

    /**
     * Resets the switch number to 1 before connecting, so a value left by an earlier adaptation
     * does not carry over.
     */
    public void connectDevice(Context context, boolean autoConnect, BluetoothAdapter adapter, String address, BluetoothGattCallback mGattCallback) {
        this.deviceSwitchNum = 1;
        // Off the main thread this only logs a warning and still connects; myLooper is null on
        // threads that have no looper.
        if (Looper.myLooper() == null || Looper.myLooper() != Looper.getMainLooper()) {
            AppLog.getInstance().info("Be careful: currentThread is not MainThread!");
            AppLog.getInstance().error("connectInit Be careful: currentThread is not MainThread!");
        }


        createGatt(context,autoConnect,adapter,address, mGattCallback);
    }

    /**
     * Prefers the gatt field, then the newest list entry, then null. Example: the field is null
     * and the list is [A, B], so the result is B.
     */
    public synchronized BluetoothGatt getBluetoothGatt(){

        if (gatt != null) return gatt;

        AppLog.getInstance().info("bluetoothGattList.size() : " + gattList.size());
        // Returning here on an empty list keeps the get below from using index -1.
        if (gattList.size() < 1) {
            try {
                AppLog.getInstance().info("BluetoothGatt is null");
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return gattList.get(gattList.size() - 1);
    }

    public BluetoothDevice getDevice(){
        return device;
    }


    /**
     * 连接成功后，对设备进行适配
     */
    public void handleServices(BluetoothGatt mBluetoothGatt) {

        // Each call starts adaptation again from switch number 1 and deviceType 0.
        this.deviceSwitchNum = 1;
        this.deviceType = 0;
        AppLog.getInstance().info("uuid");


        try {

            // A null gatt or null service list becomes an exception caught at the end, so
            // notifyGattCallback still runs and bleAdapted keeps its value from the previous call.
            if (mBluetoothGatt == null) {
                throw new Exception("mBluetoothGatt is null");
            }
            // Subscriptions and the final report go to the handle being adapted.
            gatt = mBluetoothGatt;

            //区分设备
            List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
            if (gattServices == null) {
                throw new Exception("gattServices is null");
            }



            String uuid;
            // Cleared only once a service list exists; any characteristic handled below sets it
            // back to true.
            bleAdapted = false;

            for (BluetoothGattService gattService : gattServices) {
                uuid = gattService.getUuid().toString();
                AppLog.getInstance().debug("uuid wai : " + uuid);

                // Services starting with 0000180a, the standard Device Information service, are
                // only logged and never adapted.
                if (uuid.startsWith("0000180a")) {
                    AppLog.getInstance().info("180a : " + uuid);
                } else if(uuid.startsWith(BleUuids.serviceFfe0.toString().substring(0, 8))
                        || uuid.startsWith(BleUuids.serviceFfe0.toString().substring(0, 8))
                        || uuid.startsWith(BleUuids.serviceFff0.toString().substring(0, 8))
                        || uuid.startsWith(BleUuids.nusServiceUuid.toString().substring(0, 8))
                        || uuid.startsWith(BleUuids.vendorService.toString().substring(0, 8))) {

                    // Only services whose first eight UUID characters match 0000ffe0, 0000fff0,
                    // 6e400001 or 69400001 reach here; the rest of the UUID is ignored.
                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

                    int size = gattCharacteristics.size();

                    AppLog.getInstance().debug("gattCharacteristics.size() teZ : " + size);

                    AppLog.getInstance().info("uuid.startsWith uuid : " + uuid);

                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                        String charUuid = gattCharacteristic.getUuid().toString();
                        // serviceCount counts the device's services, not this service's
                        // characteristics, and selects the matching rule below.
                        int serviceCount = gattServices.size();

                        // A 69400003 characteristic in the 69400001 service wins outright: it is
                        // subscribed, reported with status 9, and the method returns at once.
                        if (gattService.getUuid().toString().startsWith("69400001")
                                && charUuid.startsWith("69400003")) {

                            handleCharacteristic(gattCharacteristic);

                            AppLog.getInstance().debug("setCharacteristic dot pen uuid : " + charUuid);
                            bleAdapted = true;

                            notifyGattCallback(getBluetoothGatt());
                            return;

                        } else {

                            // Recomputes this service's characteristic count, which is the same
                            // value as before.
                            size = gattCharacteristics.size();

                            AppLog.getInstance().debug("teZ gattServices : " + serviceCount);

                            // True when there are more than two services and this service has more
                            // than two characteristics, for example 3 services with 4
                            // characteristics.
                            boolean flag = serviceCount > 2 && size > 2;

                            // Once deviceType is 1, it stays 1 for the rest of the call because
                            // nothing in the loop resets it.
                            if(charUuid.startsWith("00000001") || flag)
                            {
                                deviceType = 1;
                            }
                            // isDataCharacteristic marks characteristics whose UUID starts with
                            // 00000002 or 00000003.
                            boolean isDataCharacteristic = charUuid.startsWith("00000002") ||
                                    charUuid.startsWith("00000003");

                            // With five or more services, every 00000002/00000003 characteristic
                            // in every matching service is handled, so one call can start several
                            // subscriptions.
                            if (serviceCount > 4) {

                                if (isDataCharacteristic) {
                                    handleCharacteristic(gattCharacteristic);

                                    AppLog.getInstance().debug("setCharacteristic >4 uuid : " + charUuid);
                                    bleAdapted = true;
                                }

                            } else if (flag) {


                                // Reached with three or four services when this service has more
                                // than two characteristics; the same 00000002/00000003 rule
                                // applies.
                                if (isDataCharacteristic) {

                                    handleCharacteristic(gattCharacteristic);
                                    AppLog.getInstance().debug("setCharacteristic >2 uuid : " + charUuid);
                                    bleAdapted = true;
                                }

                            } else {
                                // All remaining layouts, for example two services, accept only the
                                // 00000003, 0000ffe1, 0000fff1 and 6e400003 prefixes.
                                if (charUuid.startsWith("00000003")
                                        || charUuid.startsWith(BleUuids.charFfe1.toString().substring(0, 8))
                                        || charUuid.startsWith(BleUuids.charFff1.toString().substring(0, 8))
                                        || charUuid.startsWith(BleUuids.nusTxUuid.toString().substring(0, 8)))
                                {
                                            handleCharacteristic(gattCharacteristic);

                                            AppLog.getInstance().debug("setCharacteristic 4 uuid : " + charUuid);
                                            bleAdapted = true;

                                }

                            }
                        }
                    }
                }
            }



        } catch (Exception e) {
            // Exceptions, including the null checks above, are printed and swallowed so the status
            // report after the try still happens.
            e.printStackTrace();
        }

        /*连接成功后，对设备进行适配结束*/
        notifyGattCallback(getBluetoothGatt());
    }

    /**
     * True while any handle is tracked, whether or not it is currently connected.
     */
    public boolean hasConnectedGatts(){

        return gattList.size() > 0;

    }

    /**
     * Disconnects the chosen handle but keeps it tracked, so connect can reuse it later.
     */
    public void disconnect(){

        if(getBluetoothGatt() !=null){
            AppLog.getInstance().debug("disconnect");
            getBluetoothGatt().disconnect();
        }
    }

    /**
     * Returns false when nothing is tracked; otherwise returns the result of connect, which only
     * tells whether the request was started.
     */
    public boolean connect(){

        boolean connect = false;

        if(getBluetoothGatt() !=null){
            connect = getBluetoothGatt().connect();
        }
        return connect;
    }

    /**
     * Sends status -4 to the listener before closing, then closes the chosen handle, removes it
     * from the list and clears the gatt field, so a later call takes the newest tracked handle.
     */
    public void close(){

        if(getBluetoothGatt() !=null){
            AppLog.getInstance().debug("close");
            synchronized (connectionLock) {

            }
            notifyStatus(-4);
            if (getBluetoothGatt() != null) {
                getBluetoothGatt().close();
            }
            gattList.remove(getBluetoothGatt());
            gatt = null;
        }
    }

    /**
     * Unlike the other wrappers, this throws NullPointerException when no handle is tracked
     * instead of returning quietly.
     */
    public boolean discoverServices(){

        if(getBluetoothGatt() !=null){
            boolean flag = getBluetoothGatt().discoverServices();
            AppLog.getInstance().warn("discoverServices end flag : " + flag);
            return flag;
        }else{
            AppLog.getInstance().error("BleException discoverServices getBluetoothGatt() is null !!");
            throw new NullPointerException("BleException discoverServices getBluetoothGatt() is null !!");
        }

    }

    public void clearListener() {
        listener =null;
    }

    /**
     * 根据外设地址连接设备的ConnectGatt服务
     */
    public final void createGatt(Context context, boolean autoConnect, BluetoothAdapter bluetoothAdapter, String address, BluetoothGattCallback mGattCallback) {

        // Stores the adapter, which setNotification later requires to be non-null, then opens or
        // reconnects for the address.
        AppLog.getInstance().info("createBluetoothGattCustom address : " + address + ",autoConnect : " + autoConnect);


        this.bluetoothAdapter = bluetoothAdapter;


        // A new address gets a fresh connectGatt; a known address reuses its tracked handles.
        if (isAddressNew(address)) {

            device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                return;
            }

            // The transport overload exists from API 23 on; TRANSPORT_LE asks for a low-energy
            // link rather than letting the platform choose.
            if (Build.VERSION.SDK_INT >= 23) {
                gatt = device.connectGatt(context, autoConnect, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(context, autoConnect, mGattCallback);
            }

            // Only non-null handles are tracked, but the gatt field was assigned either way, so a
            // null result clears it.
            if (gatt != null) {
                AppLog.getInstance().error("connectGatt mBluetoothGatt is not null");
                gattList.add(gatt);
            } else {
                AppLog.getInstance().info("mBluetoothGatt is not connect !!!!!!");
            }
        } else {

            AppLog.getInstance().error("connectGatt mBluetoothGatt is null");

            // Every tracked handle for this address gets connect, but only while
            // BluetoothOpenReceiver.bluetoothOn is true; otherwise nothing is retried.
            for (BluetoothGatt trackedGatt : gattList) {
                if (trackedGatt != null) {
                    if (trackedGatt.getDevice().getAddress().equals(address)) {
                        if (BluetoothOpenReceiver.bluetoothOn) {
                            trackedGatt.connect();
                        }
                    }
                }
            }
        }

        // Requests discovery on every tracked handle, including those for other addresses.
        discoverAllServices();

    }

    /**
     * 开启服务发现
     */
    public final void discoverAllServices() {

        for (int i = 0; i < gattList.size(); i++) {
            BluetoothGatt gatt = gattList.get(i);
            startServiceDiscovery(gatt);
        }
    }

    /**
     * Logs whether discoverServices accepted the request; a null handle is logged and skipped.
     */
    public final void startServiceDiscovery(BluetoothGatt gatt) {
        if (gatt != null) {

            if (gatt.discoverServices()) {
                AppLog.getInstance().error("setGattDisSe end discoverServices flag ： true");
            } else {
                AppLog.getInstance().warn("setGattDisSe end discoverServices flag ：false .error");
            }
        } else {
            AppLog.getInstance().warn("setGattDisSe BluetoothGatt is null.");
        }
    }

    /**
     * Returns false only when a tracked device has exactly this address. The address must be
     * non-null once a device is found.
     */
    public final boolean isAddressNew(String address){

        BluetoothDevice bluetoothDevice;

        for (int i = 0; i < gattList.size(); i++) {

            BluetoothGatt bluetoothGatt = gattList.get(i);

            // A null entry returns true at once, even if a later entry matches: [null, A] with A's
            // address gives true.
            if (bluetoothGatt != null) {
                bluetoothDevice = bluetoothGatt.getDevice();
            }else{
                return true;
            }

            if (bluetoothDevice != null) {
                if (address.equals(bluetoothDevice.getAddress())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sends onGattReady only when both the handle and the listener exist, then always reports 9 if
     * something was adapted and -9 if not.
     */
    public final void notifyGattCallback(BluetoothGatt bluetoothGatt) {
        AppLog.getInstance().info("setIsAdaptedAndGattCallBack");
        if (bluetoothGatt != null) {

            if (listener != null) {
                listener.onGattReady(bluetoothGatt);
            } else {
                AppLog.getInstance().info("error!");
            }
        } else {
            AppLog.getInstance().info("setIsAdaptedAndGattCallBack bluetoothGatt is null");
        }

        if (bleAdapted) {
            notifyStatus(9);
        } else {
            notifyStatus(-9);
        }
    }

    /**
     * Drops the status without a log when no listener is set.
     */
    public final void notifyStatus(int status) {

        if (listener != null) {
            listener.onStatus(status);
        }
    }

    /**
     * Acts on the property bits: NOTIFY calls setNotification with true; otherwise READ calls it
     * with false and then starts a read. A characteristic with both bits, for example 0x12 (READ
     * 0x02 plus NOTIFY 0x10), is only subscribed.
     */
    public final void handleCharacteristic(BluetoothGattCharacteristic gattCharacteristic) {
        // 读取、接收数据
        final int charaProp = gattCharacteristic.getProperties();

        AppLog.getInstance().debug("charaProp neiTwo : " + charaProp);

        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            setNotification(gattCharacteristic, true);
        } else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            setNotification(gattCharacteristic, false);
            // The read uses the gatt field, which handleServices sets to the handle it adapts.
            if (gatt != null) {
                gatt.readCharacteristic(gattCharacteristic);
            } else {
                AppLog.getInstance().info("charaProp setCharacteristic bluetoothGatt is null!");
            }
        }
    }



    /**
     * Turns local delivery on or off with setCharacteristicNotification. Then, for the listed
     * UUIDs, it records deviceSwitchNum and writes ENABLE_NOTIFICATION_VALUE to the 2902
     * descriptor whatever the flag is.
     */
    public final void setNotification(BluetoothGattCharacteristic gattCharacteristic, boolean flag) {

        // Does nothing without an adapter and a handle; a missing listener only means that no
        // messages are delivered.
        if (bluetoothAdapter == null || gatt == null) {

            AppLog.getInstance().info("error");
            return;
        }
        if (listener == null) {
            AppLog.getInstance().debug("error");
        }

        String firUuid = "" + gattCharacteristic.getUuid().toString();
        /**
         * true，数据上传
         * false，数据不上传
         */
        boolean enableIndications = gatt.setCharacteristicNotification(gattCharacteristic, flag);

        AppLog.getInstance().info("BluetoothGatt.setCharacteristicNotification flag : " + enableIndications + ",enabled : " + flag + ",getUuid : " + gattCharacteristic.getUuid());

        AppLog.getInstance().debug("setCharacteristicNotification mBluetoothGatt.getServices().size(); ： " + gatt.getServices().size() + ",isBleAdapted : " + bleAdapted);


        // A false return is reported, but the descriptor write below still goes ahead.
        if (!enableIndications) {
            if (listener != null) {

                listener.onMessage("setCharacteristicNotification return --> false");

            }

            AppLog.getInstance().debug("setCharacteristicNotification return --> false");

        }
        AppLog.getInstance().debug("enableIndications is --> " + enableIndications + ",characteristic UUID : " + firUuid);
        AppLog.getInstance().debug("setCharacteristicNotification deviceType : " + deviceType);

        BluetoothGattDescriptor descriptor;
        boolean indicationFlag = false;
        // For 00000003, switch number 4 is kept once it is set or chosen when deviceType is 1;
        // otherwise it is 1. Example: deviceType 0 with an earlier 4 stays 4.
        if (BleUuids.charUuid00000003.equals(gattCharacteristic.getUuid())) {

            if(deviceSwitchNum == 4 || deviceType == 1) {
                deviceSwitchNum = 4;
            }else{
                deviceSwitchNum = 1;
            }

            // Without a 2902 descriptor the method returns early and skips the summary message and
            // the final log.
            descriptor = gattCharacteristic.getDescriptor(BleUuids.clientConfigDescriptor);
            if (descriptor == null) {

                return;

            }

            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            indicationFlag = gatt.writeDescriptor(descriptor);


        } else if (BleUuids.charUuid00000002Third.equals(gattCharacteristic.getUuid())) {

            // Here only deviceType decides between 4 and 1, so a 4 set earlier can fall back to 1.
            if(deviceType == 1) {
                deviceSwitchNum = 4;
            }else{
                deviceSwitchNum = 1;
            }

            descriptor = gattCharacteristic.getDescriptor(BleUuids.clientConfigDescriptor);

            if (descriptor == null) {
                return;
            }

            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            indicationFlag = gatt.writeDescriptor(descriptor);


        } else if (BleUuids.charFfe1.equals(gattCharacteristic.getUuid())) {

            // The ffe1, fff1, nusTx and vendorCharNotify branches set the fixed switch numbers 2,
            // 3, 5 and 6 and otherwise behave alike.
            deviceSwitchNum = 2;

            descriptor = gattCharacteristic.getDescriptor(BleUuids.clientConfigDescriptor);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                indicationFlag = gatt.writeDescriptor(descriptor);
            } else {

                return;
            }
        } else if (BleUuids.charFff1.equals(gattCharacteristic.getUuid())) {

            deviceSwitchNum = 3;

            descriptor = gattCharacteristic.getDescriptor(BleUuids.clientConfigDescriptor);
            if (descriptor != null) {

                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                indicationFlag = gatt.writeDescriptor(descriptor);

            } else {
                return;
            }
        } else if (BleUuids.nusTxUuid.equals(gattCharacteristic.getUuid())) {

            deviceSwitchNum = 5;

            descriptor = gattCharacteristic.getDescriptor(BleUuids.clientConfigDescriptor);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                indicationFlag = gatt.writeDescriptor(descriptor);
            } else {
                return;
            }
        }else if (BleUuids.vendorCharNotify.equals(gattCharacteristic.getUuid())) {

            deviceSwitchNum = 6;

            descriptor = gattCharacteristic.getDescriptor(BleUuids.clientConfigDescriptor);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                indicationFlag = gatt.writeDescriptor(descriptor);
            } else {
                return;
            }
        } else {

            // Unlisted UUIDs get no descriptor write, so indicationFlag stays false and the final
            // log warns.
            if (listener != null) {
                listener.onMessage("open Notifications enabled is --> error and flag is false ");
            } else {
                AppLog.getInstance().debug("error");
            }
        }
        if (listener != null) {
            listener.onMessage("ble process open Notifications enabled is --> " + indicationFlag + ",enabled : " + flag);
        } else {
            AppLog.getInstance().debug("error");
        }

        // indicationFlag only says whether writeDescriptor accepted the request; the result
        // arrives later through the callback's onDescriptorWrite.
        if (indicationFlag) {

            AppLog.getInstance().error("connect module switchBluetoothDeviceNum : " + deviceSwitchNum);

        } else {

            AppLog.getInstance().warn("open Notifications is false ! Please check. UUID : " + firUuid);
        }
    }
}
