package com.cynoria.bqtalk;

public final class Constants {
    
    /**
     * Placeholder; the WeChat SDK uses it to identify this app when sharing.
     */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    
}
