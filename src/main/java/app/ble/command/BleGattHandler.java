/*
 * Links one BLE GATT connection to a pen-tablet callback. It writes command bytes to a write
 * characteristic chosen by connectState, and it turns notified bytes into pen, key, barcode and
 * max-range events. Notified bytes go from onCharacteristicChanged through handlePayload into the
 * queue of the static PenDataThread, whose loop calls processPayload. processPayload either
 * handles the packet whole or cuts it into fixed-size frames, and dispatchFrame unpacks each frame
 * into command, button, x, y and pressure fields. connect must run first, because writeToGatt
 * fails while gatt or callback is null. isMaxFlag stays set, and frames are checked as range
 * replies, until handleMaxCoordinates reports the range.
 */
package app.ble.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ixreno.support.entity.BleDevice;
import com.ugee.pentabletinterfacelibrary.pool.ThreadPoolUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executor;

import app.ble.gatt2.BleUuids;
import app.ble.gatt.connect.BleDeviceManager;
import app.ble.log.AppLog;
import app.ble.log.LogUtils;
import app.ble.command2.DataSender;
import app.ble.ScanConfig;
import app.ble.command2.CommandTimer;
import app.util.ByteUtils;
import lombok.SneakyThrows;

public final class BleGattHandler extends FileTransferProtocol implements DataSender {
    /**
     * Shared by every instance. restartDataThread replaces it, stopDataThread nulls it, and
     * handlePayload starts a new one when it finds null.
     */
    public static PenDataThread penDataThread;
    /**
     * Picks the service and write characteristic in writeToGatt (2 to 6 have their own UUIDs, any
     * other value uses the default pair) and the frame layout in connect. In dispatchFrame, 4
     * routes frames to handleDataHeader and every other value to handleDataCommand.
     */
    public int connectState;
    public BluetoothGatt gatt;
    /**
     * Length of the frames parseBytes assembles: 10 for state 4 and 8 otherwise, and the -15
     * branch of handleBaseCommand switches it to 10.
     */
    public int packetSize;
    public CommandWriter callback;
    /**
     * Reset to false by sendDeviceCommand, which returns its value once the connect call returns.
     */
    public volatile boolean writeFlag;
    /**
     * True while the device's max range is awaited; handleMaxCoordinates and disconnect clear it.
     */
    public volatile boolean isMaxFlag;
    /**
     * Stays set across calls to parseBytes, so a frame that starts in one notification keeps
     * filling from the next.
     */
    public volatile boolean inFrameFlag;
    /**
     * Next free slot in buffer, returned to 0 when a frame completes or connect runs.
     */
    public int bufferIndex;
    public final StringBuilder stringBuffer;
    public StateListener secondaryCallback;
    public int dataLogicCount;
    /**
     * Byte that opens a frame in parseBytes, unless the byte after it is 0.
     */
    public byte frameStartByte;
    /**
     * Page number stepped by nextDevicePager and lastDevicePager; indexDevicePager leaves it
     * unchanged.
     */
    public int pagerIndex;
    public boolean barCodeEnabled;
    public String lastFormattedData;
    public byte[] buffer;
    public byte[] initBytes = ByteUtils.hexStringToBytes(ScanConfig.defaultHexValue);

    /**
     * Bound to this handler. handleDataCommand and handleSwitchCommand query it, and
     * stopDataThread releases it.
     */
    public final CommandTimer flashLock = new CommandTimer(this);

    /**
     * The defaults match the state-4 frame layout (start byte 3, 10-byte frames) while
     * connectState starts at 1; connect sets the layout for the real state.
     */
    public BleGattHandler() {
        this.connectState = 1;
        this.packetSize = 10;
        this.buffer = new byte[packetSize];
        this.writeFlag = false;
        this.inFrameFlag = false;
        this.isMaxFlag = false;
        this.bufferIndex = 0;
        this.stringBuffer = new StringBuilder();
        this.dataLogicCount = 0;
        this.frameStartByte = 3;
        this.pagerIndex = 0;
        this.barCodeEnabled = false;
        this.lastFormattedData = "";
        this.framesRotated = false;
    }

    /**
     * Turns on barcode decoding in handleBarCode and starts a delayed range request; it returns
     * false in every case.
     */
    public boolean enableBarCode() {
        this.barCodeEnabled = true;
        scheduleTimeoutRetry();
        return false;
    }

    /**
     * State 4 gets start byte 3 and 10-byte frames, and any other state gets 2 and 8. The new
     * buffer, the reset index and the restarted thread drop any half-built frame and queued data
     * from the previous link. Setting isMaxFlag makes the first replies be checked as range
     * replies.
     */
    public void connect(int state, BluetoothGatt gatt, CommandWriter callback, StateListener secondaryCallback) {
        this.isMaxFlag = true;
        this.connectState = state;
        if (state == 4) {
            this.frameStartByte = 3;
            this.packetSize = 10;
        } else {
            this.frameStartByte = 2;
            this.packetSize = 8;
        }
        this.buffer = new byte[this.packetSize];
        this.bufferIndex = 0;
        restartDataThread();
        this.gatt = gatt;
        this.callback = callback;
        this.secondaryCallback = secondaryCallback;
        this.setFramesRotated(true);
    }

    public void setFramesRotated(boolean framesRotated) {
        this.framesRotated = framesRotated;
    }

    /**
     * Reports status -1 at once, then sleeps on a cached pool thread before calling
     * requestMaxData: 1000 ms in BLE mode, 1600 ms otherwise. The Thread object serves only as a
     * Runnable here, since the pool runs its run method on its own worker.
     */
    public void scheduleTimeoutRetry() {
        if (this.callback != null) {
            this.callback.onStatus(-1);
        }

        Executor executor = ThreadPoolUtils.getInstanceCachedThread();
        executor.execute(new Thread() {
            @Override
            public void run() {
                super.run();

                try {
                    if (isBleMode()) {
                        Thread.sleep(1000L);
                    } else {
                        Thread.sleep(1600L);
                    }

                    // In state 1 a failed send brings control back to scheduleTimeoutRetry, so
                    // requests repeat until a write succeeds.
                    requestMaxData();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Picks one request in priority order: deviceAttrCommand once a heartbeat was received,
     * otherwise a reconnect in state 4, notification setup in state 8, and maxXyCommand for any
     * other state. Only state 1 schedules a retry after a failed send; other states just log it.
     */
    public void requestMaxData() {
        boolean sendFlag;

        AppLog.getInstance().info("isFaOrFdFlag : " + this.heartbeatReceived + ",isMainThread : " + this.isMainThread());
        if (this.heartbeatReceived) {
            sendFlag = this.sendHexString(deviceAttrCommand);
        } else if (this.connectState == 4) {
            sendFlag = this.sendDeviceCommand();
        } else if (this.connectState == 8) {
            sendFlag = this.enableNotification();
        } else {
            sendFlag = this.sendHexString(maxXyCommand);
        }

        AppLog.getInstance().info("sendFlag : " + sendFlag);
        if (!sendFlag) {
            if (this.connectState == 1) {
                this.isMaxFlag = true;
                this.scheduleTimeoutRetry();
            }

            AppLog.getInstance().info("Get maxXy exceptions !");
        }

    }

    /**
     * Cuts the hex text into two-character pieces, turns them into bytes and writes them as one
     * frame, so "A1B2C3" becomes three bytes. Null or empty text returns false with nothing
     * written. The text must hold an even number of digits, because the last substring call reads
     * two characters.
     */
    public boolean sendHexString(String bleData) {
        AppLog.getInstance().debug("sendOrder bleData : " + bleData);
        if (bleData != null && !bleData.equals("")) {
            String[] strArray = new String[bleData.length() / 2];

            int j;
            int sendData;
            // Each pass takes the pair at sendData and then steps two characters on.
            for (sendData = 0; sendData < bleData.length(); sendData = j + 2) {
                j = sendData;
                strArray[j / 2] = bleData.substring(j, sendData + 2);
                AppLog.getInstance().info("strArray[j] : " + strArray[j / 2]);
            }

            return this.writeFrame(ByteUtils.hexStringsToBytes(strArray));
        } else {
            return false;
        }
    }

    /**
     * Synchronized on the handler, so writes, getBuffer and onCharacteristicChanged take turns;
     * each write also holds the lock through writeToGatt's 20 ms pause.
     */
    @Override
    public synchronized boolean writeFrame(byte[] data) {
        return this.writeToGatt(this.gatt, data);
    }

    /**
     * parseReceivedData from the base protocol sees the bytes first. When it returns true the
     * bytes are treated as consumed; otherwise they are queued for the pen data thread.
     */
    public synchronized void onCharacteristicChanged(@NonNull final BluetoothGattCharacteristic characteristic) {
        byte[] dataOnes = characteristic.getValue();
        if (!this.parseReceivedData(dataOnes)) {
            this.handlePayload(dataOnes);
        } else {
            AppLog.getInstance().info("isDataLogicInterceptFlag true");
        }

    }

    /**
     * When no thread is running, a new one is started, but these bytes are only logged, not
     * queued.
     */
    @Override
    public void handlePayload(@NonNull byte[] byteArray) {
        if (penDataThread != null) {
            penDataThread.addData(byteArray);
        } else {
            this.restartDataThread();
            AppLog.getInstance().info("data error! byteArray : " + Arrays.toString(byteArray));
        }

    }

    @Override
    public void reportStatus(int status) {
        if (this.callback != null) {
            this.callback.onStatus(status);
        }

    }

    /**
     * Completing a single file transfer triggers the device attribute settings write.
     */
    @Override
    public void onSingleFileSuccess() {
        this.sendAddressRequest();
    }

    @Override
    public int getDataLogicCount() {
        return this.dataLogicCount;
    }

    @Override
    public void reportMessage(String msg) {
        if (this.callback != null) {
            this.callback.onMessage(msg);
        }

    }

    /**
     * Works only after a heartbeat. The index is raised before the request, so the first call from
     * 0 asks for page 1.
     */
    public void nextDevicePager() {
        if (this.heartbeatReceived) {
            if (this.pagerIndex < 0) {
                return;
            }

            this.requestSingleFileInfo(++this.pagerIndex);
        }

    }

    /**
     * Stops at page 1: from 3 it requests 2, from 1 nothing is sent.
     */
    public void lastDevicePager() {
        if (this.heartbeatReceived) {
            if (this.pagerIndex <= 1) {
                return;
            }

            this.requestSingleFileInfo(--this.pagerIndex);
        }

    }

    public void indexDevicePager(int index) {
        if (this.heartbeatReceived) {
            this.requestSingleFileInfo(index);
        }

    }

    /**
     * Status 3 goes to the callback before the callback is dropped. Stopping the thread clears its
     * queue, and clearing isMaxFlag stops the range-reply checks.
     */
    public void disconnect() {
        if (this.callback != null) {
            this.callback.onStatus(3);
            this.callback = null;
        }

        this.stopDataThread();
        this.secondaryCallback = null;
        this.isMaxFlag = false;
    }

    /**
     * A new thread starts only when none exists, so a running queue survives a callback swap.
     */
    public void setCallback(CommandWriter callback) {
        this.callback = callback;
        if (callback != null) {
            callback.onStatus(-1);
        }

        if (callback != null && penDataThread == null) {
            this.restartDataThread();
        }

    }

    /**
     * The callback is cleared first, so the disconnect call below does not report status 3.
     */
    public void reset() {
        this.callback = null;
        this.disconnect();
        this.secondaryCallback = null;
    }

    public <Time> void logSleepTime(Time time) {
        AppLog.getInstance().debug("sleep time : " + time);
    }

    @Override
    public boolean writeData(byte[] data) {
        return writeFrame(data);
    }

    public final synchronized byte[] getBuffer() {
        return this.buffer;
    }

    /**
     * Compares the current thread's looper with the main one; requestMaxData only logs the result.
     */
    public final boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Wraps the gatt's device and asks BleDeviceManager to connect it with an InitConnectCallback
     * for this handler. The result is whatever writeFlag holds when connect returns. gatt must be
     * set.
     */
    public final boolean sendDeviceCommand() {
        this.writeFlag = false;
        BleDevice bleDevice = new BleDevice(this.gatt.getDevice());
        BleDeviceManager.getInstance().connect(bleDevice, new InitConnectCallback(this));
        return this.writeFlag;
    }

    @SneakyThrows
    public final boolean enableNotification() {
        AppLog.getInstance().info("getDevice : " + this.gatt.getDevice() + ",mBluetoothGatt.connect()");
        BluetoothGattCharacteristic characteristic = this.gatt.getService(BleUuids.STATE4_SERVICE_UUID).getCharacteristic(BleUuids.STATE4_NOTIFY_UUID);
        boolean isEnableNotification = this.gatt.setCharacteristicNotification(characteristic, true);
        List<BluetoothGattDescriptor> descriptors;
        if (isEnableNotification
                && (descriptors = characteristic.getDescriptors()) != null && descriptors.size() > 0) {
            for (BluetoothGattDescriptor descriptor : descriptors) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (this.gatt != null) {
                    boolean writeDescriptorFlag = this.gatt.writeDescriptor(descriptor);
                    AppLog.getInstance().info("writeDescriptorFlagMax : " + writeDescriptorFlag);
                    if (writeDescriptorFlag) {
                        // The 600 ms pause separates the descriptor write from the command write
                        // that follows.
                        Thread.sleep(600L);
                        writeDescriptorFlag = this.sendHexString(writeCommandE);
                    }
                    return writeDescriptorFlag;
                }
            }
        }
        if (!isEnableNotification) {
            AppLog.getInstance().info("isEnableNotification : false error!");
            return false;
        }
        return true;
    }

    /**
     * Needs a non-null gatt and callback. The service and characteristic for the current state
     * must both exist, and the characteristic must declare WRITE or WRITE_NO_RESPONSE; otherwise
     * the method returns false without writing. Every write is sent without response, and the
     * method returns whether writeCharacteristic accepted it.
     */
    public final synchronized boolean writeToGatt(BluetoothGatt stationOperator, byte[] sendData) {
        BluetoothGattService service;
        if (stationOperator == null) {
            return false;
        } else if (this.callback == null) {
            return false;
        } else {
            BluetoothGattCharacteristic target;
            if (this.connectState == 3) {
                service = stationOperator.getService(BleUuids.STATE3_SERVICE_UUID);
                if (service == null) {
                    return false;
                }

                target = service.getCharacteristic(BleUuids.STATE3_WRITE_UUID);
                if (target == null) {
                    return false;
                }

            } else if (this.connectState == 2) {
                service = stationOperator.getService(BleUuids.STATE2_SERVICE_UUID);
                if (service == null) {
                    return false;
                }

                target = service.getCharacteristic(BleUuids.STATE2_WRITE_UUID);
                if (target == null) {
                    return false;
                }

            } else if (this.connectState == 4) {
                service = stationOperator.getService(BleUuids.STATE4_SERVICE_UUID);
                if (service == null) {
                    return false;
                }

                target = service.getCharacteristic(BleUuids.STATE4_WRITE_UUID);
                if (target == null) {
                    return false;
                }

            } else if (this.connectState == 5) {
                service = stationOperator.getService(BleUuids.STATE5_SERVICE_UUID);
                if (service == null) {
                    return false;
                }

                target = service.getCharacteristic(BleUuids.STATE5_WRITE_UUID);
                if (target == null) {
                    return false;
                }

            } else if (this.connectState == 6) {
                service = stationOperator.getService(BleUuids.STATE6_SERVICE_UUID);
                if (service == null) {
                    return false;
                }

                target = service.getCharacteristic(BleUuids.STATE6_WRITE_UUID);
                if (target == null) {
                    return false;
                }

            } else {
                service = stationOperator.getService(BleUuids.DEFAULT_SERVICE_UUID);
                if (service == null) {
                    return false;
                }

                target = service.getCharacteristic(BleUuids.DEFAULT_WRITE_UUID);
                if (target == null) {
                    return false;
                }

            }

            int properties = target.getProperties();
            if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
                AppLog.getInstance().debug("send data error ! this characteristic not support write!");
                return false;
            } else {
                AppLog.getInstance().debug("send data：");
                ByteUtils.bytesToHexString(sendData);
                target.setValue(sendData);
                target.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                boolean flag = stationOperator.writeCharacteristic(target);
                AppLog.getInstance().debug("dataFlag ：" + flag);

                try {
                    // The 20 ms pause runs under the lock, so back-to-back frames go out at least
                    // 20 ms apart.
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return flag;
            }
        }

    }

    /**
     * The old thread is stopped first, so only one loop consumes the queue; the new thread starts
     * with an empty queue.
     */
    public final void restartDataThread() {
        this.stopDataThread();
        penDataThread = new PenDataThread();
        penDataThread.start();
    }

    /**
     * clearData turns the old loop's flag off so it exits. The flash lock is released and the
     * secondary callback cleared along with the thread.
     */
    public final void stopDataThread() {
        if (penDataThread != null) {
            penDataThread.clearData();
        }

        if (this.flashLock != null) {
            this.flashLock.release();
            this.secondaryCallback = null;
        }

        penDataThread = null;
    }

    /**
     * Checks run in this order: a 5-byte packet starting 01 F2 goes to onErrorData; range replies
     * are tried while isMaxFlag is set; then the packet is split or framed by its size.
     */
    public final void processPayload(byte[] byteData) {
        int size;
        if (byteData != null) {
            size = byteData.length;
            // byteData needs at least one byte, since this log reads byteData[0].
            AppLog.getInstance().debug("stringBuffer : " + byteData.length + ",byteData[0] : " + byteData[0] + ",size : " + size);
            if (size == 5 && byteData[0] == 1 && byteData[1] == -14) {
                if (this.callback != null) {
                    String errorData = ByteUtils.bytesToHexString(byteData);
                    this.callback.onErrorData(errorData);
                }

                return;
            } else {
                if (this.isMaxFlag) {
                    // A packet longer than 12 bytes starting -128, 6, 100 is tried as a -15 range
                    // reply. One longer than 16 bytes starting -3 with byte 2 equal to 2 is tried
                    // as a -14 reply. When handleBaseCommand returns false, processing falls
                    // through to the size checks.
                    if (size > 12 && byteData[0] == -128 && byteData[1] == 6 && byteData[2] == 100) {
                        if (this.handleBaseCommand((byte)-15, byteData)) {
                            return;
                        }
                    } else if (size > 16 && byteData[0] == -3 && byteData[2] == 2 && this.handleBaseCommand((byte)-14, byteData)) {
                        return;
                    }
                }

                // Sizes divisible by both 7 and 10 (multiples of 70) that start with -3 go to
                // parseBytes. Any other multiple of 7 is cut into 7-byte chunks: 14 bytes become
                // [3, b0..b6] and [3, b7..b13].
                if (size % 7 == 0) {
                    if (size % 10 == 0 && byteData[0] == -3) {
                        this.parseBytes(byteData, size);
                    } else {
                        int len = size / 7;
                        AppLog.getInstance().info("len : " + len);

                        for (int i = 0; i < len; ++i) {
                            // Each chunk gets a leading 3 to make an 8-byte frame.
                            byte[] packet = new byte[8];
                            packet[0] = 3;
                            System.arraycopy(byteData, i * 7, packet, 1, 7);
                            AppLog.getInstance().info("bytes 2 : " + packet[2]);
                            this.dispatchFrame(packet);
                        }
                    }

                } else {
                    this.parseBytes(byteData, size);
                }
            }
        }
    }

    /**
     * A frame opens at frameStartByte unless the next byte is 0. While isMaxFlag is set, it also
     * opens at byte 4, or at 3 when the next byte's hex contains F2. A start byte inside an open
     * frame does not restart it; the byte is just appended. A byte is skipped when the byte after
     * it renders as framePrefixHex. With start byte 2 and 8-byte frames, 02 followed by seven
     * bytes yields one dispatched frame.
     */
    public final void parseBytes(byte[] dataOnes, int size) {
        for (int i = 0; i < size; ++i) {
            if (dataOnes[i] == this.frameStartByte) {
                if (i + 1 >= size) {
                    this.inFrameFlag = true;
                } else if (dataOnes[i + 1] != 0) {
                    this.inFrameFlag = true;
                }
            } else if (dataOnes[i] == this.frameStartByte && dataOnes[i + 1] == 0) {
                AppLog.getInstance().info(" error 02 00 " + dataOnes[i]);
            }

            if (this.isMaxFlag) {
                if (dataOnes[i] == 4) {
                    this.inFrameFlag = true;
                } else if (dataOnes[i] == 3 && i + 1 < dataOnes.length) {
                    // byteToHex renders the next byte as hex text, and the text is searched for
                    // F2.
                    if (ByteUtils.byteToHex(dataOnes[i + 1]).contains("F2")) {
                        this.inFrameFlag = true;
                    }
                } else if (dataOnes[i] == 3 && i + 1 < dataOnes.length && ByteUtils.byteToHex(dataOnes[i + 1]).contains("06")) {
                    this.inFrameFlag = true;
                }
            }
            if (this.inFrameFlag) {
                if (i + 1 >= dataOnes.length || !ByteUtils.byteToHex(dataOnes[i + 1]).equals(framePrefixHex)) {
                    this.getBuffer()[this.bufferIndex] = dataOnes[i];
                    ++this.bufferIndex;
                    // A full frame is dispatched and a new array allocated, so the dispatched
                    // array is never refilled by later bytes.
                    if (this.bufferIndex == this.packetSize) {
                        this.inFrameFlag = false;
                        this.bufferIndex = 0;
                        this.dispatchFrame(this.getBuffer());
                        this.buffer = new byte[this.packetSize];
                        this.stringBuffer.setLength(0);
                    }
                } else {
                    AppLog.getInstance().debug(" warning dataOnes[i+1] : " + dataOnes[i + 1]);
                }
            }
        }
    }

    /**
     * Acts only when barcode is enabled and the button is 53. Byte 2 is the length and the payload
     * starts at byte 3, so [x, 53, 3, 'A', 'B', 'C', ...] yields "ABC". A length above 9 throws
     * IndexOutOfBoundsException up through dispatchFrame into the data thread's catch. A negative
     * length, or one past the frame, is logged and ignored.
     */
    public final void handleBarCode(byte[] dataOnes, byte bleButton) {
        if (this.barCodeEnabled) {
            AppLog.getInstance().info("bleButton : " + bleButton);
            if (bleButton == 53) {
                byte barCodeLength = dataOnes[2];
                AppLog.getInstance().debug("barCodeLength : " + barCodeLength);
                if (barCodeLength <= 9) {
                    if (barCodeLength < 0 || dataOnes.length < 3 || barCodeLength > dataOnes.length - 3) {
                        AppLog.getInstance().info("barCodeLength out of frame : " + barCodeLength + ",frame length : " + dataOnes.length);
                        return;
                    }
                    byte[] barArray = new byte[barCodeLength];
                    System.arraycopy(dataOnes, 3, barArray, 0, barCodeLength);
                    char[] charArray = ByteUtils.decodeUtf8(barArray);
                    StringBuilder mBarStringBuffer = new StringBuilder();

                    // At most barCodeLength decoded characters are kept.
                    int charCount = charArray == null ? 0 : Math.min(barCodeLength, charArray.length);
                    for (int i = 0; i < charCount; ++i) {
                        mBarStringBuffer.append(charArray[i]);
                    }

                    String stringBarCode = mBarStringBuffer.toString();
                    AppLog.getInstance().debug("stringBarCode : " + stringBarCode);
                    if (this.callback != null) {
                        this.callback.onBarCode(stringBarCode);
                    }

                } else {
                    throw new IndexOutOfBoundsException("barCodeLength over 9!");
                }
            }
        }
    }

    // Rotates the low 8 bits of v right by b bits
    public final byte rotateRight(int v, int b) {
        // Callers pass v masked to 0..255. For v 0x81 and b 1: 0x40 | 0x4080 = 0x40C0, and the
        // cast keeps 0xC0.
        return (byte)(v >> b | v << 8 - b);
    }

    /**
     * The raw frame goes to onMessage as hex first. Command, button, x, y and pressure are then
     * taken from the packed value in 8, 8, 16, 16 and 16-bit steps. Barcode and base-command
     * handling get the raw bytes, not the unrotated ones.
     */
    public final void dispatchFrame(byte[] data) {
        if (this.callback != null) {
            this.lastFormattedData = ByteUtils.bytesToHexString(data);
            this.callback.onMessage(this.lastFormattedData);

        }

        byte[] mShiftedDataBuffer = new byte[data.length];
        long bleByteByOne;
        if (this.framesRotated && this.connectState == 4) {
            // The first two bytes are plain, the rest are rotated by half their index
            for (int i = 0; i < data.length; ++i) {
                mShiftedDataBuffer[i] = i < 2 ? data[i] : this.rotateRight(data[i] & 255, i / 2);
            }

            bleByteByOne = ByteUtils.bytesToLong(mShiftedDataBuffer);
        } else {
            bleByteByOne = ByteUtils.bytesToLong(data);
        }

        byte dataCommand = (byte)(bleByteByOne & 255L);
        byte bleButton = (byte)(bleByteByOne >> 8 & 255L);
        this.handleBarCode(data, bleButton);
        if (this.isMaxFlag && this.handleBaseCommand(bleButton, data)) {
            return;
        } else {
            short bleX = (short)(bleByteByOne >> 16 & 65535L);
            short bleY = (short)(bleByteByOne >> 32 & 65535L);
            short blePressure = (short)(bleByteByOne >> 48 & 65535L);
            // A zero button is logged and dropped.
            if (bleButton == 0) {
                this.lastFormattedData = ByteUtils.bytesToHexString(data);
                AppLog.getInstance().info("error bleButton==0 formatData : " + this.lastFormattedData);
            } else {
                AppLog.getInstance().debug("sendDataReturnInter bleButton : " + bleButton + ",maxFlag : " + this.isMaxFlag + ",iModuleAndPresenter : " + this.callback);
                if (this.callback != null) {
                    if (this.connectState == 4) {
                        // data[7] is passed as read, without the unrotation applied above.
                        this.handleDataHeader(dataCommand, bleButton, bleX, bleY, blePressure, data[7]);
                    } else {
                        this.handleDataCommand(dataCommand, bleButton, bleX, bleY, blePressure);
                    }

                } else {
                    AppLog.getInstance().error("mIBleUsbDataReturnInterface == null");
                }
            }
        }
    }

    /**
     * Returns true when the frame was a range reply, so the caller stops there. For -14 with byte
     * 2 equal to 1, the bytes from index 4 fill an 8-byte temp, giving x, y and pressure as three
     * 16-bit fields; this fits only frames of at most 12 bytes. For -14 with byte 2 equal to 2 and
     * byte 3 equal to -14, the fields start at index 6, and frame rotation is turned on before
     * writeCommandG is sent.
     */
    public final boolean handleBaseCommand(byte bleButton, @NonNull byte[] dataByte) {
        AppLog.getInstance().debug("baseDataCommandLogic bleCommand : " + bleButton + ",command : " + dataByte[2] + ",dataByte[3] : " + dataByte[3] + ",dataByte:" + dataByte.length);
        byte[] dataTemp;
        long byteTemp;
        short bleX;
        short bleY;
        short blePressure;
        if (this.isMaxFlag && bleButton == -14) {
            if (dataByte[2] == 1) {
                dataTemp = new byte[8];
                if (dataByte.length - 4 >= 0) {
                    System.arraycopy(dataByte, 4, dataTemp, 0, dataByte.length - 4);
                }

                byteTemp = ByteUtils.bytesToLong(dataTemp);
                bleX = (short)(byteTemp & 65535L);
                bleY = (short)(byteTemp >> 16 & 65535L);
                blePressure = (short)(byteTemp >> 32 & 65535L);
                AppLog.getInstance().info("bleX : " + bleX + ",bleY : " + bleY + ",blePressure : " + blePressure);
                this.handleMaxCoordinates(bleX, bleY, blePressure);
                return true;
            }

            if (dataByte[2] == 2 && dataByte[3] == bleButton) {
                dataTemp = new byte[dataByte.length - 6];
                System.arraycopy(dataByte, 6, dataTemp, 0, dataByte.length - 6);
                byteTemp = ByteUtils.bytesToLong(dataTemp);
                bleX = (short)(byteTemp & 65535L);
                bleY = (short)(byteTemp >> 16 & 65535L);
                blePressure = (short)(byteTemp >> 32 & 65535L);
                AppLog.getInstance().info("bleX : " + bleX + ",bleY : " + bleY + ",blePressure : " + blePressure);
                this.handleMaxCoordinates(bleX, bleY, blePressure);
                this.framesRotated = true;
                this.sendHexString(writeCommandG);
                return true;
            }
        } else if (this.isMaxFlag && bleButton == -15 && dataByte[3] == 1) {
            dataTemp = new byte[dataByte.length - 4];
            System.arraycopy(dataByte, 4, dataTemp, 0, dataByte.length - 4);
            byteTemp = ByteUtils.bytesToLong(dataTemp);
            bleX = (short)(byteTemp & 65535L);
            bleY = (short)(byteTemp >> 16 & 65535L);
            blePressure = (short)(byteTemp >> 48 & 65535L);
            AppLog.getInstance().info("bleX : " + bleX + ",bleY : " + bleY + ",blePressure : " + blePressure);
            this.handleMaxCoordinates(bleX, bleY, blePressure);
            this.sendHexString(writeCommandG);
            // From here parseBytes waits for start byte 2 and 10-byte frames. copyOf keeps any
            // bytes already collected and pads with zeros.
            this.frameStartByte = 2;
            this.packetSize = 10;
            this.buffer = Arrays.copyOf(this.buffer, this.packetSize);
            return true;
        }

        return false;
    }

    /**
     * Handles state-4 frames. Command 4 sends a battery message with the button value as the
     * percentage. Button -14 with data[7] equal to 8 sends writeCommandF. For button -16, data[7]
     * of 2 or 1 gives key code 46 or 45, and other values pass bleX. Everything else is pen
     * position. A null callback throws NullPointerException.
     */
    public final void handleDataHeader(byte command, byte bleButton, short bleX, short bleY, short blePressure, int dataCommand) {
        AppLog.getInstance().debug("dataHeadCommandLogic bleCommand : " + bleButton + ",command : " + dataCommand + ",ble : " + command);
        if (this.callback != null) {
            if (command == 4) {
                this.callback.onMessage("电池" + bleButton + "%");
            } else if (bleButton == -14) {
                if (dataCommand == 8) {
                    this.sendHexString(writeCommandF);
                } else {
                    AppLog.getInstance().info("key is error!");
                }
            } else if (bleButton == -16) {
                if (dataCommand == 2) {
                    this.callback.onKeyEvent(command, 46, bleY);
                } else if (dataCommand == 1) {
                    this.callback.onKeyEvent(command, 45, bleY);
                } else {
                    this.callback.onKeyEvent(command, bleX, bleY);
                }
            } else {
                this.notifyPosition(bleButton, bleX, bleY, blePressure);
            }

        } else {
            throw new NullPointerException("logic callback is null!");
        }
    }

    /**
     * Handles non-state-4 frames. Button -16 with y 0 during the range wait schedules a new range
     * request; otherwise it is a key event. Button 100 during the wait carries the range. Button
     * 64 while flash-locked reports status 8 when there is no secondary callback, then clears the
     * lock. 103 passes x to handleSwitchCommand, 90 retries, 102 only logs, and any other button
     * is pen data.
     */
    public final void handleDataCommand(byte command, byte bleButton, short bleX, short bleY, short blePressure) {
        AppLog.getInstance().info("dataCommandLogic dataByte[0] : " + command + ",dataByte[1] : " + bleButton);
        if (bleButton == -16) {
            AppLog.getInstance().debug("bleButton==-16 nei ");
            if (bleY == 0 && this.isMaxFlag) {
                this.scheduleTimeoutRetry();
            } else {
                this.callback.onKeyEvent(bleButton, bleX, bleY);
            }
        } else if (bleButton == 100 && this.isMaxFlag) {
            AppLog.getInstance().info("nei dataCommandLogic dataByte[0] : " + command + ",dataByte[1] : " + bleButton);
            this.handleMaxCoordinates(bleX, bleY, blePressure);
        } else if (bleButton == 64 && this.flashLock.isFlashLocked()) {
            if (this.secondaryCallback != null) {
                AppLog.getInstance().debug("iFlashLockRelease");
            } else {
                this.callback.onStatus(8);
            }

            this.flashLock.setFlashLocked(false);
        } else if (bleButton == 103) {
            this.handleSwitchCommand(bleX);
        } else if (bleButton == 90) {
            this.scheduleTimeoutRetry();
        } else if (bleButton == 102) {
            Log.e("BleGattHandler", "key : " + this.lastFormattedData);
        } else {
            this.notifyPosition(bleButton, bleX, bleY, blePressure);
        }

    }

    /**
     * x and y are read as unsigned: short -1 becomes 65535 and -32768 becomes 32768. Pressure
     * stays signed. callback must be non-null.
     */
    public final void notifyPosition(byte bleButton, short bleX, short bleY, short blePressure) {
        AppLog.getInstance().info("bleX : " + bleX + ",bleY : " + bleY + ",blePressure : " + blePressure);
        int bleXs = bleX < 0 ? bleX + 65536 : bleX;
        int bleYs = bleY < 0 ? bleY + 65536 : bleY;
        AppLog.getInstance().debug("bleXs : " + bleXs + ",bleYs : " + bleYs + ",blePressure : " + blePressure);
        this.callback.onPenData(bleButton, bleXs, bleYs, blePressure);
    }

    /**
     * Values of 0 or below get 65536 added, so 0 reports as 65536 and -1 as 65535. The callback
     * gets status 9, then the range with the fixed values 12 and 1, then -1 after a heartbeat or 0
     * otherwise. Clearing isMaxFlag ends range-reply checks.
     */
    public final void handleMaxCoordinates(short bleX, short bleY, short blePressure) {
        int maxX = bleX <= 0 ? bleX + 65536 : bleX;
        int maxY = bleY <= 0 ? bleY + 65536 : bleY;
        AppLog.getInstance().info(" maxX : " + maxX + ",maxY : " + maxY);
        this.callback.onStatus(9);
        this.callback.onMaxValues(12, maxX, maxY, 1, blePressure);
        if (this.heartbeatReceived) {
            this.callback.onStatus(-1);
        } else {
            this.callback.onStatus(0);
        }

        this.isMaxFlag = false;
    }

    /**
     * The heartbeat flag is read when the pool thread runs, not when the request is queued.
     */
    public final void sendAddressRequest() {
        Executor executor = ThreadPoolUtils.getInstanceCachedThread();
        executor.execute(new Thread() {
            @Override
            public void run() {
                super.run();
                if (heartbeatReceived) {
                    writeFrame(ByteUtils.hexStringsToBytes(deviceAttrSettings));
                }

            }
        });
    }

    /**
     * Without a secondary callback, status 8 goes to the main callback. With one, x of 1 reports
     * true and starts the flash lock's address steps when it allows them; any other x reports
     * false.
     */
    public final void handleSwitchCommand(int bleX) {
        if (this.secondaryCallback != null) {
            if (bleX == 1) {
                this.secondaryCallback.onStateChanged(true);
                if (this.flashLock.canGetAddress()) {
                    this.flashLock.startGetAddress("startGetAddress", "dataLength");
                }

                if (this.flashLock.canStartAddress()) {
                    this.flashLock.startAddress("startAddress", "dataTat");
                }
            } else {
                this.secondaryCallback.onStateChanged(false);
            }
        } else {
            this.callback.onStatus(8);
        }

    }

    /**
     * Queues notified packets in a Vector and processes them in arrival order. Entries are not
     * removed; penDataCountIndex marks the next one. The loop polls continuously until
     * isPenDataFlag turns false.
     */
    public final class PenDataThread extends Thread {
        public Vector<byte[]> elements;
        public volatile boolean isPenDataFlag = true;
        public int penDataCountIndex;

        public PenDataThread() {
            if (this.elements == null) {
                this.elements = new Vector<>();
            } else {
                this.elements.clear();
            }

            this.penDataCountIndex = 0;
            AppLog.getInstance().info(PenDataThread.class.getName());
            AppLog.getInstance().info("Data init switchBluetoothDeviceNum ： " + BleGattHandler.this.connectState);
        }

        /**
         * The loop exits after its current packet. With elements null, later addData calls log and
         * drop their bytes.
         */
        public void clearData() {
            this.isPenDataFlag = false;
            if (this.getElements() != null) {
                this.getElements().clear();
            }

            this.elements = null;
            this.penDataCountIndex = 0;
        }

        public void addData(@NonNull byte[] byteData) {
            if (this.getElements() != null) {
                this.getElements().add(byteData);
                AppLog.getInstance().debug("getElementVector().size() : " + this.getElements().size() + ",penDataCountIndex : " + this.penDataCountIndex);
            } else {
                AppLog.getInstance().info("getElementVector is null!");
            }

        }

        /**
         * After an exception the thread clears itself, and it nulls the static field only if that
         * still points to it, so a newer thread is left alone.
         */
        @Override
        public void run() {
            super.run();
            AppLog.getInstance().info("ThreadPenData run isPenDataFlag : " + this.isPenDataFlag);
            LogUtils.logWithArgs(PenDataThread.class, "ThreadPenData run isPenDataFlag : " + this.isPenDataFlag);

            try {
                this.showData();
            } catch (Exception e) {
                e.printStackTrace();
                this.clearData();
                if (BleGattHandler.penDataThread == this) BleGattHandler.penDataThread = null;
            }

        }

        /**
         * The packet stays in the Vector; the index advances only after processPayload returns
         * normally.
         */
        public void processNextPacket() {
            byte[] byteData = null;
            if (this.getElements() != null && this.getElements().size() > this.penDataCountIndex) {
                byteData = this.getElements().get(this.penDataCountIndex);
            }

            if (byteData != null) {
                BleGattHandler.this.processPayload(byteData);
                this.advanceIndex();
            }

        }

        public void advanceIndex() {
            ++this.penDataCountIndex;
        }

        public final Vector<byte[]> getElements() {
            return this.elements;
        }

        public final void showData() {
            AppLog.getInstance().info("ThreadPenData showData isPenDataFlag : " + this.isPenDataFlag);

            while (this.isPenDataFlag) {
                this.processNextPacket();
            }

        }
    }
}
