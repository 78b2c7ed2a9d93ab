/*
 * Robolectric tests of the upload queue against a real SQLite table and a loopback HTTP receiver.
 * Each test starts the agent, opens the database and makes a fresh uploader, and stored() reads
 * back what is in the table without removing it.
 */
package com.cocos.analytics.storage;

import static org.junit.Assert.*;

import analytics.AnalyticsReceiver;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.event.AnalyticsEvent;

import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class EventUploaderTest {
    private EventUploader uploader;

    @Before
    public void start() {
        // init must come first because EventDatabase.open takes its context from the agent; the
        // upload test later sets the address for each pass.
        CAAgent.init(RuntimeEnvironment.getApplication(), null);
        EventDatabase.open();
        uploader = new EventUploader();
    }

    private static JSONArray stored() {
        JSONArray events = new JSONArray();
        EventDatabase.readRecords(events);
        return events;
    }

    @Test
    public void addedEventsAreStoredAndDestroyWritesTheQueue() throws Exception {
        // The first event is flushed and the second is still queued when destroy runs; both must
        // end up stored, in order.
        uploader.addEvent(new AnalyticsEvent("level_start"));
        uploader.flushPendingEvents();
        uploader.addEvent(new AnalyticsEvent("level_end"));
        uploader.destroy();
        JSONArray events = stored();
        assertEquals(2, events.length());
        assertEquals("level_start", events.getJSONObject(0).getString("name"));
        assertEquals("level_end", events.getJSONObject(1).getString("name"));
    }

    @Test
    public void uploadWaitsForAgentAndKeepsRefusedRecords() throws Exception {
        uploader.addEvent(new AnalyticsEvent("level_start"));
        // Without a context the agent counts as not started, so the check must not start an
        // upload.
        CAAgent.init(null, null);
        EventUploader.checkAndUploadLog(uploader);
        assertNull(uploader.uploadFuture);

        // Port 0 lets the system pick a free port; batches is static, so it is cleared of earlier
        // runs.
        String server = "http://localhost:" + AnalyticsReceiver.start(0).getAddress().getPort();
        AnalyticsReceiver.batches.clear();
        for (String path : new String[]{"/missing", AnalyticsReceiver.PATH}) {
            CAAgent.init(RuntimeEnvironment.getApplication(), server + path);
            EventUploader.checkAndUploadLog(uploader);
            // get() waits for the upload to finish before the rows are counted.
            uploader.uploadFuture.get();
            // The receiver answers 404 off its path: the record stays until it is accepted.
            assertEquals(path.equals("/missing") ? 1 : 0, EventDatabase.getRecordCount());
        }
        // Only the accepted pass reaches the receiver's handler, so batch 0 is the one sent to
        // PATH.
        assertEquals("level_start", new JSONArray(AnalyticsReceiver.batches.get(0)).getJSONObject(0).getString("name"));
    }

    @Test
    public void heartbeatIsAddedOnlyWhileStarted() throws Exception {
        // Only the heartbeat sent between start and stop may be kept; the calls before and after
        // add nothing.
        EventUploader.sendHeartbeat(uploader);
        uploader.startHeartbeat();
        EventUploader.sendHeartbeat(uploader);
        uploader.stopHeartbeat();
        EventUploader.sendHeartbeat(uploader);
        uploader.destroy();
        JSONArray events = stored();
        assertEquals(1, events.length());
        assertEquals("heartbeat", events.getJSONObject(0).getString("name"));
        // app holds the package name that HeartbeatEvent puts in.
        assertEquals("com.melmera.game", events.getJSONObject(0).getString("app"));
    }
}
