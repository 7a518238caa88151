/*
 * Stand-in for the tablet maker's interface library, which no registry serves: one shared cached
 * thread pool for the SDK's background work.
 */
package com.ugee.pentabletinterfacelibrary.pool;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ThreadPoolUtils {

    private static final Executor CACHED_THREAD = Executors.newCachedThreadPool();

    public static Executor getInstanceCachedThread() {
        return CACHED_THREAD;
    }
}
