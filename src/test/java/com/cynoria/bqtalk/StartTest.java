/*
 * Checks the first screen after a normal launch: the launcher opens WXEntryActivity showing dy_108
 * at 150 dp wide, with bbj selected, 3 pages and 3 dots with the first current, the app id
 * registered by broadcast and no toast. A second test launches with no active network and expects
 * the no-network toast.
 */
package com.cynoria.bqtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cynoria.bqtalk.wxapi.WXEntryActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensMainScreen() throws Exception {
        Activity activity = launch().get();

        assertEquals(WXEntryActivity.class, activity.getClass());
        ImageView gif = activity.findViewById(R.id.gif_show);
        assertEquals(R.drawable.dy_108, shadowOf(gif.getDrawable()).getCreatedFromResId());
        // The expected width goes through the activity's own dip2px, so the check holds at any
        // screen density.
        assertEquals(WXEntryActivity.dip2px(activity, 150), gif.getMeasuredWidth());
        assertEquals(R.drawable.navitem_bg, resId(activity.findViewById(R.id.button_bbj)));
        assertNotEquals(R.drawable.navitem_bg, resId(activity.findViewById(R.id.button_mgg)));
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter().getCount());
        ViewGroup dots = activity.findViewById(R.id.viewGroup_indicator);
        assertEquals(3, dots.getChildCount());
        assertEquals(R.drawable.indicator_current, resId(dots.getChildAt(0)));
        assertEquals(R.drawable.indicator_default, resId(dots.getChildAt(2)));
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // No broadcast is sent before launch here, so the first one recorded is the registration.
        assertEquals(Constants.APP_ID, broadcasts.get(0).getStringExtra("appId"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void noNetworkIsToldAtStart() throws Exception {
        // A null active network is what the app is expected to treat as no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        assertEquals("网络未连接，请连接网络", ShadowToast.getTextOfLatestToast());
    }
}
