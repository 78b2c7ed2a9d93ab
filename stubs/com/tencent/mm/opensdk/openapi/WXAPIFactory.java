// Stand-in for the WeChat OpenSDK and the WeChat app behind it: requests are logged and kept in
// sentRequests. Nothing is ever answered, so no login or payment completes.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WXAPIFactory {
    public static final List<BaseReq> sentRequests = new CopyOnWriteArrayList<>();

    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return appId.equals(id);
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Log.d("WXAPI", "sendReq " + req.getClass().getName() + " " + req.transaction);
                // Always returns true, even with no WeChat installed, where the real sendReq
                // returns false.
                return sentRequests.add(req);
            }
        };
    }
}
