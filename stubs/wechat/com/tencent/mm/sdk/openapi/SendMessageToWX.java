/* Stand-in for the WeChat SDK (no registry serves it): only what BQTalk calls. */
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {
    public static final int TYPE_SEND_MESSAGE = 2;

    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene = WXSceneSession;

        @Override
        public int getType() {
            return TYPE_SEND_MESSAGE;
        }
    }
}
