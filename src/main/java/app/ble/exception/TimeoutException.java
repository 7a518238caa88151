/*
 * Error with fixed code 100 and a fixed timeout message.
 */
package app.ble.exception;

public class TimeoutException extends BleException {

    public TimeoutException() {
        super(100,"Timeout Exception Occurred!");
    }
}
