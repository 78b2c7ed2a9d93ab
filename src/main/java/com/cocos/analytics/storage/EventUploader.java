/*
 * Queues analytics events in memory and persists them to EventDatabase as "userEvent" records,
 * then uploads them in the background. addEvent appends to the pendingEvents JSON array under
 * queueLock and schedules a FlushTask, which moves the batch into the database. One scheduled
 * thread runs a heartbeat every 30 seconds and an upload check every 60 seconds. checkAndUploadLog
 * flushes first, then submits an UploadTask to a separate single-thread executor only when records
 * exist and the previous upload has finished. destroy flushes once more before shutting down both
 * executors.
 */
package com.cocos.analytics.storage;

import android.content.Context;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.event.AnalyticsEvent;
import com.cocos.analytics.event.HeartbeatEvent;
import com.cocos.analytics.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 和服务器交互: 心跳包，上传日志
 *
 */
public final class EventUploader {

    /**
     * Static, so every EventUploader instance shares it; it guards both appending to pendingEvents
     * and swapping it for an empty array during a flush.
     */
    private static final Object queueLock = new Object(); // lock for data

    /**
     * Single thread, so heartbeat, upload checks and every FlushTask run one at a time and never
     * overlap each other.
     */
    private ScheduledExecutorService scheduler = null;
    ExecutorService uploadExecutor = null;
    /**
     * Holds the last submitted UploadTask; checkAndUploadLog inspects it so that at most one
     * upload it started is in flight at a time.
     */
    Future uploadFuture = null;
    private JSONArray pendingEvents = new JSONArray();
    boolean heartbeatEnabled = false;

    public EventUploader() {
        // Thread for heartbeat
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // Fixed delay: the first run is 30 s after construction, and each later run starts 30 s
        // after the previous one ends, not on a fixed clock.
        scheduler.scheduleWithFixedDelay(new HeartbeatTask(this),
                30, 30, TimeUnit.SECONDS);

        // Thread for uploads
        scheduler.scheduleWithFixedDelay(new UploadCheckTask(this),
                60, 60, TimeUnit.SECONDS);

        // Thread for upload jobs
        uploadExecutor = Executors
                .newSingleThreadExecutor();
    }

    static void checkAndUploadLog(EventUploader uploader) {
        Logger.debug("checkAndUploadLog");
        if (!CAAgent.isInited()) {
            return;
        }
        // The open is tried once here, and isOpen is checked again because open may fail; in that
        // case the check ends without flushing, leaving events in memory.
        if (!EventDatabase.isOpen()) {
            EventDatabase.open();
        }
        if (!EventDatabase.isOpen()) {
            Logger.error("checkAndUploadLog, database is not open!");
            return;
        }
        // Flushing before counting means events still held in memory are included in the record
        // count that decides whether to upload.
        uploader.flushPendingEvents();
        // start a new upload only when records exist and no upload is running
        if (EventDatabase.getRecordCount() != 0
                && (uploader.uploadFuture == null || uploader.uploadFuture.isDone())) {
            uploader.uploadFuture = uploader.uploadExecutor.submit(new UploadTask(uploader));
        }
    }

    /**
     * If the database is closed the record is dropped after logging; it is not put back into
     * pendingEvents.
     */
    private synchronized void addRecord(String classname, String record) {
        if (EventDatabase.isOpen() == false) {
            Logger.error("addRecordToDataBase, database init failed!");
            return;
        }

        EventDatabase.insertRecord(classname, toUtf8Bytes(record));
    }

    /**
     * Returns null for null input; the catch body is empty because UTF-8 is always available on
     * the JVM.
     */
    private static byte[] toUtf8Bytes(String input) {
        byte[] byteArray = null;
        try {
            if (input != null) {
                byteArray = input.getBytes("UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            // cannot happen: UTF-8 is always supported
        }
        return byteArray;
    }

    /**
     * Heartbeat events go through addEvent like any other event, so they reach the database only
     * on the next flush.
     */
    static void sendHeartbeat(EventUploader uploader) {
        if (!uploader.heartbeatEnabled) {
            return;
        }
        Logger.debug("send heartbeat event");
        Context context = CAAgent.sharedInstance().getContext();
        if (context != null) {
            uploader.addEvent(new HeartbeatEvent(context));
        }
    }

    final void flushPendingEvents() {
        if (pendingEvents == null) {
            return;
        }
        // A JSONException on one element is logged and the loop goes on, so one bad entry does not
        // block the rest of the batch.
        synchronized (queueLock) {
            for (int i = 0; i < pendingEvents.length(); ++i) {
                try {
                    addRecord("userEvent", pendingEvents.get(i).toString());
                } catch (JSONException ex) {
                    Logger.logException(ex);
                }
            }
            // The array is replaced only after the whole loop, inside the lock, so events added
            // during the flush wait for the next flush rather than being lost mid-iteration.
            pendingEvents = new JSONArray();
        }
    }

    public final void destroy() {
        Logger.debug("destroy...");
        // Flushing before shutdown writes queued events to the database; shutdown still runs tasks
        // already submitted, but no new tasks can be scheduled, so destroy must be the last call.
        flushPendingEvents();
        scheduler.shutdown();
        uploadExecutor.shutdown();
    }

    public final void addEvent(AnalyticsEvent record) {
        if (pendingEvents == null) {
            return;
        }
        synchronized (queueLock) {
            pendingEvents.put(record.toJson());
            // Each added event schedules its own FlushTask, so a burst of N events queues N
            // flushes on the scheduler; later ones often find an empty array.
            scheduler.execute(new FlushTask(this));
        }
    }

    public final void startHeartbeat() {
        heartbeatEnabled = true;
    }

    public final void stopHeartbeat() {
        heartbeatEnabled = false;
    }
}
