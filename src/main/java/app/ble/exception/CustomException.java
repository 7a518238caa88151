/*
 * Wraps a caller-supplied description under the fixed code 102.
 */
package app.ble.exception;

public class CustomException extends BleException {
    public CustomException(String description) {
        super(102,description);
    }
}
