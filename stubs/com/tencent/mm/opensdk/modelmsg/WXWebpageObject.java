// Stand-in for the WeChat OpenSDK: web page content of a shared message.
package com.tencent.mm.opensdk.modelmsg;

public class WXWebpageObject {
    public String webpageUrl;
}
