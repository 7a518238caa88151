package app.ble.command2;

/**
 * The boolean result decides whether sendConfigCommand marks the timer ready.
 */
public interface DataSender {
    boolean writeData(byte[] data);
}
