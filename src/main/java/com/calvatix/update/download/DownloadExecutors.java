/*
 * Lazily builds one shared two-thread pool from DownloadThreadFactory, under the class lock, and
 * returns that same pool to every caller.
 */
package com.calvatix.update.download;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadExecutors {
	private static ExecutorService exec;

    public static ExecutorService getExecutor() {
        synchronized (DownloadExecutors.class) {
            if (exec == null) {
                exec = Executors.newFixedThreadPool(2, new DownloadThreadFactory());
            }
        }
        return exec;
    }
}
