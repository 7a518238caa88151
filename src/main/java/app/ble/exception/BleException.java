/*
 * Base error type carrying a numeric code and a description; subclasses fix the code (100 timeout,
 * 101 GATT, 102 custom) and toString prints both.
 */
package app.ble.exception;

import java.io.Serializable;

/**
 * It is not a Throwable, so it is passed to callbacks as a value rather than thrown.
 */
public abstract class BleException implements Serializable {
    public int code;
    public String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException { " +
                "code=" + code +
                ", description='" + description + '\'' +
                '}';
    }
}
