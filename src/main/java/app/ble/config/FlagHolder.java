/*
 * Holds one boolean flag, false until its public field is set.
 */
package app.ble.config;

public class FlagHolder {
    public boolean enabled = false;

    public boolean getEnabled() {
        return enabled;
    }

}
