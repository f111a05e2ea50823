/*
 * Stand-in for the WeChat SDK (no registry serves it): only what BQTalk calls. The IWXAPI it makes
 * stands in for the WeChat app: it looks WeChat (package com.tencent.mm) up in the PackageManager,
 * hands it the app id by broadcast and each message as the extras of an Intent that starts it.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class WXAPIFactory {
    public static final String WX_PACKAGE = "com.tencent.mm";
    public static final String ACTION_REGISTER_APP = "com.tencent.mm.sdk.openapi.REGISTER_APP";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    /**
     * checkSignature is ignored here; the real SDK verifies the installed WeChat app's signature
     * when it is true.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String mAppId = appId;

            @Override
            public boolean registerApp(String appId) {
                mAppId = appId;
                context.sendBroadcast(new Intent(ACTION_REGISTER_APP).setPackage(WX_PACKAGE).putExtra("appId", appId));
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!isWXAppInstalled() || !(req instanceof SendMessageToWX.Req)) {
                    return false;
                }
                SendMessageToWX.Req send = (SendMessageToWX.Req) req;
                Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WX_PACKAGE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("appId", mAppId)
                        .putExtra("transaction", send.transaction)
                        .putExtra("scene", send.scene)
                        .putExtra("title", send.message.title)
                        .putExtra("description", send.message.description)
                        .putExtra("thumbData", send.message.thumbData);
                if (send.message.mediaObject instanceof WXWebpageObject) {
                    intent.putExtra("webpageUrl", ((WXWebpageObject) send.message.mediaObject).webpageUrl);
                } else if (send.message.mediaObject instanceof WXTextObject) {
                    intent.putExtra("text", ((WXTextObject) send.message.mediaObject).text);
                }
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean isWXAppSupportAPI() {
                // Any installed version counts as supported here, while the real SDK also checks
                // that the installed WeChat is new enough for the API.
                return isWXAppInstalled();
            }
        };
    }
}
