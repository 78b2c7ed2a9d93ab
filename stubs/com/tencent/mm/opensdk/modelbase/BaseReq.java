// Stand-in for the WeChat OpenSDK (it reaches only an installed WeChat app): base of the requests.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
