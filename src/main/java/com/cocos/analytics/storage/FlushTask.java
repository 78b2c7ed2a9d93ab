/*
 * Runnable that tells its uploader to write out its pending events each time it runs.
 */
package com.cocos.analytics.storage;

final class FlushTask implements Runnable {
    private final EventUploader uploader;

    FlushTask(EventUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public void run() {
        uploader.flushPendingEvents();
    }
}
