/* Stand-in for the WeChat SDK (no registry serves it): only what BQTalk calls. */
package com.tencent.mm.sdk.openapi;

/**
 * Unlike the SDK class, no checkArgs.
 */
public class WXMediaMessage {
    /** What a message carries: text or a web page. */
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
