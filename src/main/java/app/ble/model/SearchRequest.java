/*
 * Carries a search's inputs: a ContextHolder as the inherited value, the search result callback
 * and a timeout.
 */
package app.ble.model;

import com.ugee.pentabletinterfacelibrary.IHwUgBluetoothSearchCallback;

public class SearchRequest extends ValueHolder<ContextHolder>{
    public IHwUgBluetoothSearchCallback searchCallback;
    /**
     * Stays 0 until setTimeout or the public field assigns it.
     */
    public long timeout;

    public IHwUgBluetoothSearchCallback getSearchCallback() {
        return searchCallback;
    }

    public void setSearchCallback(IHwUgBluetoothSearchCallback searchCallback) {
        this.searchCallback = searchCallback;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
