/*
 * Code 101 error that keeps a gatt status; toString puts the status before the base fields.
 */
package app.ble.exception;

public class GattException extends BleException {
    public int gattStatus;

    public GattException(int gattStatus) {
        super(101, "Gatt Exception Occurred! ");
        this.gattStatus = gattStatus;
    }


    @Override
    public String toString() {
        return "GattException{" +
                "gattStatus=" + gattStatus +
                "} " + super.toString();
    }
}
