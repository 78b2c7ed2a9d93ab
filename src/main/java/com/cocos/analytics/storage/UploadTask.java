/*
 * Reads every stored record, posts them as one UTF-8 JSON body to the agent's server address and,
 * after a success, deletes up to the last id read, so rows stored meanwhile stay.
 */
package com.cocos.analytics.storage;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.log.Logger;

import org.json.JSONArray;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// Posts the stored records as a JSON array; only a 2xx answer deletes them, else they wait for the next check.
final class UploadTask implements Runnable {

    UploadTask(EventUploader uploader) {
    }

    @Override
    public void run() {
        JSONArray batch = new JSONArray();
        // With no records the body is [] and lastId is -1, so even a success deletes nothing.
        long lastId = EventDatabase.readRecords(batch);
        try {
            // A null or malformed address throws MalformedURLException, which is an IOException,
            // so it is only logged.
            HttpURLConnection connection = (HttpURLConnection) new URL(CAAgent.sharedInstance().getServerUrl()).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(batch.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            // Integer division picks the status class: 204/100 is 2 and 404/100 is 4.
            if (code / 100 == 2) {
                EventDatabase.deleteRecords(lastId);
            } else {
                Logger.error("upload refused: " + code);
            }
        } catch (IOException e) {
            Logger.logException(e);
        }
    }
}
