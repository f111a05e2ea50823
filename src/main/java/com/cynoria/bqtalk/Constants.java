package com.cynoria.bqtalk;

public final class Constants {
    
    /**
     * Placeholder; AppRegister repeats this literal, so both must change together.
     */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    
}
