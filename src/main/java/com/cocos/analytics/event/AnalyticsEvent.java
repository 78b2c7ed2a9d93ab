/*
 * Builds an analytics event as a JSON object that starts with its name and its creation time in
 * milliseconds; subclasses add fields through put, which logs a JSON error instead of throwing it.
 */
package com.cocos.analytics.event;

import com.cocos.analytics.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEvent {
    private final JSONObject json = new JSONObject();

    public AnalyticsEvent(String name) {
        put("name", name);
        put("time", System.currentTimeMillis());
    }

    protected final void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    public JSONObject toJson() {
        return json;
    }
}
