/*
 * Base for the operation callbacks below, carrying a name and an Android Handler through public
 * fields with plain getters and setters.
 */
package app.ble.callback;

import android.os.Handler;

public abstract class BleCallback {
    public String name;
    public Handler handler;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
