/*
 * Makes plain threads for the download pool, naming each "back_download" followed by its thread
 * id.
 */
package com.calvatix.update.download;

import java.util.concurrent.ThreadFactory;

final class DownloadThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        t.setName("back_download" + " " + t.getId());
        return t;
    }
}
