/* Stand-in for the WeChat SDK (no registry serves it): only what BQTalk calls. */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();
}
