/*
 * Single-method callback through which an implementer receives a boolean state change.
 */
package app.ble.command;

public interface StateListener {
    void onStateChanged(boolean state);
}
