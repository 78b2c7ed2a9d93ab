// Stand-in for the WeChat OpenSDK: text content of a shared message.
package com.tencent.mm.opensdk.modelmsg;

public class WXTextObject {
    public String text;
}
