/*
 * Holds one entry from the device's file list: its two index bytes in data, and a valid flag
 * marking whether that index was already requested.
 */
package app.ble.command;

public class DeviceFileBean {


    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean valid;



    // 空实现，传入的数据不会保存
    public void validatePayload(byte[] payload) {
    }


    public byte[] data;


    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

}
