package app.ble.command2;

/**
 * The boolean result decides whether startAddress marks the flash lock.
 */
public interface DataSender {
    boolean writeData(byte[] data);
}
