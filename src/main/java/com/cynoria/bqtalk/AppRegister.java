package com.cynoria.bqtalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// 将该app注册到微信
		IWXAPI api = WXAPIFactory.createWXAPI(context, null);
		// The ID passed here must match Constants.APP_ID; the WeChat SDK uses it to identify this
		// app when sharing.
		api.registerApp("YOUR_WECHAT_APP_ID");
	}
}
