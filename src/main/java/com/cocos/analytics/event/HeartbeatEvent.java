/*
 * A heartbeat event that also records the app's package name.
 */
package com.cocos.analytics.event;

import android.content.Context;

public class HeartbeatEvent extends AnalyticsEvent {
    public HeartbeatEvent(Context context) {
        super("heartbeat");
        put("app", context.getPackageName());
    }
}
