package app.ble.command2;

import android.os.Handler;

import app.ble.ScanConfig;
import app.ble.log.AppLog;
import app.util.ByteUtils;

/**
 * Builds hex command strings and writes them through the sender. sendBytes dereferences sender, so
 * nothing may be sent after release().
 */
public class CommandTimer {
    public DataSender sender;
    public boolean flashLocked = false;
    public boolean canGetAddress = false;
    public boolean canStartAddress = false;
    public Handler handler;

    public CommandTimer(DataSender sender) {
        this.sender = sender;
    }

    public boolean isFlashLocked() {
        return flashLocked;
    }

    public void setFlashLocked(boolean flashLocked) {
        this.flashLocked = flashLocked;
    }

    public boolean canGetAddress() {
        return canGetAddress;
    }

    public boolean canStartAddress() {
        return canStartAddress;
    }

    public void startGetAddress(String hwidMa, String hwidMi) {
        // The frame is 04 21 + hwidMa + hwidMi + 04. With "01" and "02" it is "0421010204", five
        // bytes.
        String startOrder = "04" + "21" + hwidMa + hwidMi + "04";
        sendHexString(startOrder);

        // follow-up command goes out 50 ms after the start command
        Runnable sendDefaultCommand = new Runnable() {
            @Override
            public void run() {
                sendHex(CommandTimer.this, ScanConfig.defaultHexValue);
            }
        };
        // new Handler() binds to the calling thread's Looper, so this must run on a Looper thread.
        // The delayed send uses ScanConfig.defaultHexValue as it stands when the runnable fires;
        // release() cancels it.
        handler = new Handler();
        handler.postDelayed(sendDefaultCommand, 50);
    }

    public void startAddress(String bleData, String hwid) {
        // The frame is 04 20 + bleData + four zero bytes + hwid.
        String startOrder = "04" + "20" + bleData + "00000000" + hwid;


        // flashLocked turns true only when the write reports success. A failed write leaves it
        // unchanged.
        if (sendHexString(startOrder)) {
            flashLocked = true;
        }
    }

    public void release(){
        sender = null;
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    /**
     * bleData must be non-null and of even length, because an odd length makes the last substring
     * call throw. "0421" splits into "04" and "21".
     */
    public final boolean sendHexString(String bleData){
        AppLog.getInstance().debug("sendOrder bleData : " + bleData);
        int maxLength = bleData.length() / 2;
        String[] strArray = new String[maxLength];
        int j = 0;
        for (int i=0; i < bleData.length(); i+=2) {
            j=i/2;
            strArray[j] = bleData.substring(i,i+2);
            AppLog.getInstance().info("strArray[j] : " + strArray[j]);
        }

        byte[] bytes = ByteUtils.hexStringsToBytes(strArray);

        return sendBytes(bytes);
    }

    public final boolean sendBytes(byte[] data){
        return sender.writeData(data);
    }

    public static boolean sendHex(CommandTimer timer, String hex) {
        return timer.sendHexString(hex);
    }
}
