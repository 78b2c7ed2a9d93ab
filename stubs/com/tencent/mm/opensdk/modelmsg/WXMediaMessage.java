// Stand-in for the WeChat OpenSDK: a shared message with its media object and thumbnail.
package com.tencent.mm.opensdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {
    public Object mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public final void setThumbImage(Bitmap thumb) {
        thumbData = WXImageObject.toBytes(thumb);
    }
}
