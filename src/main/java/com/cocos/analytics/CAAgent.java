/*
 * Keeps the analytics context and upload address in one eagerly built instance: init writes both,
 * and the storage and upload code read them back through sharedInstance.
 */
package com.cocos.analytics;

import android.content.Context;

public final class CAAgent {
    private static final CAAgent instance = new CAAgent();
    private Context context = null;
    private String serverUrl = null;

    public static CAAgent sharedInstance() {
        return instance;
    }

    // The game starts analytics with its context and the server's address; nothing is uploaded before.
    public static void init(Context context, String serverUrl) {
        instance.context = context;
        instance.serverUrl = serverUrl;
    }

    public static boolean isInited() {
        // Only the context is checked, so init with a null address still counts as started.
        return instance.context != null;
    }

    public Context getContext() {
        return context;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
