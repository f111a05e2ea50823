/*
 * Tests the paths that reach the server through the relay, or com.tencent.mm through the intents
 * WXAPIFactory builds: storing the served title, keeping or defaulting it when the server is down,
 * uploading a recording and sharing its link to chat or moments, refusing to share when that
 * package is missing, registering the app id again on the refresh broadcast, and sharing plain
 * text. shareThrough holds the checks both share targets have in common.
 */
package com.cynoria.bqtalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import com.cynoria.bqtalk.wxapi.WXEntryActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics make BitmapFactory decode real pixels, which the thumbnail comparison in
 * shareThrough needs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerJobsTest extends AppTestBase {

    private SharedPreferences config() {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    @Test
    public void servedTitleIsStored() throws Exception {
        // A stored title is expected to be replaced by the one served.
        config().edit().putString("sMsgTitle", "stored title").commit();
        launch();
        assertEquals(TITLE, config().getString("sMsgTitle", null));
    }

    @Test
    public void titleStaysWhenServerIsDown() throws Exception {
        // The relay still accepts, but its upstream connect fails, so the app's request ends with
        // no answer.
        server.stop();
        config().edit().putString("sMsgTitle", "stored title").commit();
        launch();
        assertEquals("stored title", config().getString("sMsgTitle", null));

        config().edit().remove("sMsgTitle").commit();
        launch();
        // With no stored title and no answer the app is expected to store its built-in one.
        assertEquals("自己录的玩，不要笑我啊，亲~", config().getString("sMsgTitle", null));
    }

    private Intent shareThrough(int buttonId) throws Exception {
        Activity activity = launch().get();
        // hold returns without settling, so the share button is clicked while the recorder is
        // still running.
        String clip = hold(activity, 1100);
        activity.findViewById(buttonId).performClick();
        // the recorder finishes the file when it stops, a second after the button is let go
        while (ReflectionHelpers.getField(activity, "mRecorder") != null) {
            Thread.onSpinWait();
        }
        // Rewritten only after mRecorder is gone, so the server receiving these bytes shows the
        // upload reads the file after recording ends.
        Files.write(new File(clip).toPath(), "whole clip".getBytes());
        settle();

        File[] stored = serverFolder.listFiles();
        assertEquals(1, stored.length);
        // Id 1 because the folder started empty, then 5 and 108 for the default emoticon, joined
        // by the server as id_typeid_picid.
        assertEquals("1_5_108.m4a", stored[0].getName());
        assertArrayEquals("whole clip".getBytes(), Files.readAllBytes(stored[0].toPath()));
        Intent toWeChat = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getPackage());
        // The server builds play_url from the Host header, which names the relay, so the link
        // carries the relay's port.
        assertEquals("http://127.0.0.1:" + network.getLocalPort() + "/bqtalk/public/play.php?bqtalkid=1",
                toWeChat.getStringExtra("webpageUrl"));
        assertEquals(TITLE, toWeChat.getStringExtra("title"));
        assertEquals(Constants.APP_ID, toWeChat.getStringExtra("appId"));
        byte[] thumb = toWeChat.getByteArrayExtra("thumbData");
        // One pixel at 8,8 is compared to show the thumbnail was made from st_108.
        assertEquals(BitmapFactory.decodeResource(activity.getResources(), R.drawable.st_108).getPixel(8, 8),
                BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getPixel(8, 8));
        assertTrue(activity.isFinishing());
        return toWeChat;
    }

    @Test
    public void shareToChat() throws Exception {
        // Scene 0 is WXSceneSession in the request class.
        assertEquals(0, shareThrough(R.id.button_weixin).getIntExtra("scene", -1));
    }

    @Test
    public void shareToMoments() throws Exception {
        // Scene 1 is WXSceneTimeline in the request class.
        assertEquals(1, shareThrough(R.id.button_pengyouquan).getIntExtra("scene", -1));
    }

    @Test
    public void noWeChatSendsNothing() throws Exception {
        shadowOf(context.getPackageManager()).removePackage("com.tencent.mm");
        Activity activity = launch().get();
        record(activity, 1100);
        activity.findViewById(R.id.button_weixin).performClick();
        settle();
        assertEquals("未安装微信，请先安装", ShadowToast.getTextOfLatestToast());
        // Nothing may reach the server and no activity may start.
        assertEquals(0, serverFolder.listFiles().length);
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void refreshBroadcastRegistersAppId() {
        context.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Index 0 is the refresh broadcast the test sent itself; index 1 is the app's registration
        // in answer to it.
        Intent register = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents().get(1);
        assertEquals(Constants.APP_ID, register.getStringExtra("appId"));
    }

    @Test
    public void textShareGoesToWeChat() throws Exception {
        WXEntryActivity activity = (WXEntryActivity) launch().get();
        // Passes null for the view, calling the click handler directly.
        activity.onBtnShareClick(null);
        Intent toWeChat = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("hi, 我是表情talk~ create by demo", toWeChat.getStringExtra("text"));
        assertTrue(activity.isFinishing());
    }
}
