/*
 * Wraps one Android Context; ConnectRequest and SearchRequest hold it as their ValueHolder value.
 */
package app.ble.model;

import android.content.Context;

public class ContextHolder {
    public Context context;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
