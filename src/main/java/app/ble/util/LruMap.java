/*
 * Size-capped map that drops its least recently accessed entry once it holds more than maxSize,
 * calling destroy first when that entry is a BleOperation.
 */
package app.ble.util;

import java.util.LinkedHashMap;
import java.util.Map;

import app.ble.operation.BleOperation;

public class LruMap<K,V> extends LinkedHashMap<K, V> {
    public final int maxSize;

    public LruMap(int maxSize) {
        // accessOrder true makes reads reorder entries, so eldest is the least recently used; e.g.
        // maxSize 10 gives capacity ceil(13.3)+1 = 15.
        super((int)Math.ceil(maxSize/0.75)+1, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    public boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // an evicted operation is torn down before it leaves the map
        if (size() > maxSize) {
            if (eldest.getValue() instanceof BleOperation){
                ((BleOperation)eldest.getValue()).destroy();
            }

        }
        return size() > maxSize;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<K, V> entry : entrySet()) {
            sb.append(String.format("%s:%s ", entry.getKey(), entry.getValue()));
        }
        return sb.toString();
    }
}
