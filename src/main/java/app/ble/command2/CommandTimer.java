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
    public boolean ready = false;
    public boolean sent = false;
    public boolean finished = false;
    public Handler handler;

    public CommandTimer(DataSender sender) {
        this.sender = sender;
    }

    public boolean getReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean getSent() {
        return sent;
    }

    public boolean getFinished() {
        return finished;
    }

    public void sendStartCommand(String hwidMa, String hwidMi) {
        // The frame is 04 21 + hwidMa + hwidMi + 04. With "01" and "02" it is "0421010204", five
        // bytes.
        String start_order = "04" + "21" + hwidMa + hwidMi + "04";
        sendHexString(start_order);

        // follow-up command goes out 50 ms after the start command
        Runnable createOrderFuc = new Runnable() {
            @Override
            public void run() {
                sendHex(CommandTimer.this, ScanConfig.defaultHexValue);
            }
        };
        // new Handler() binds to the calling thread's Looper, so this must run on a Looper thread.
        // The delayed send uses ScanConfig.defaultHexValue as it stands when the runnable fires;
        // release() cancels it.
        handler = new Handler();
        handler.postDelayed(createOrderFuc, 50);
    }

    public void sendConfigCommand(String bleData, String hwid) {
        // The frame is 04 20 + bleData + four zero bytes + hwid.
        String start_order = "04" + "20" + bleData + "00000000" + hwid;


        // ready turns true only when the write reports success. A failed write leaves it
        // unchanged.
        if (sendHexString(start_order)) {
            ready = true;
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
        int AbleMaxLength = bleData.length() / 2;
        String[] strArray = new String[AbleMaxLength];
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
