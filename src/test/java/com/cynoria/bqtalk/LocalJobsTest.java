/*
 * Tests the app's work that needs no server answer: switching categories with their thumbnail
 * pages and dots, picking an emoticon, short and long holds of button_record, refusing to record
 * without storage, playback through Robolectric's MediaPlayer shadow, deleting recordings when the
 * activity is destroyed, and decoding escapes with revert. Each test launches through AppTestBase
 * and reads private fields such as listPage and mPlayer by reflection.
 */
package com.cynoria.bqtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.cynoria.bqtalk.wxapi.WXEntryActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class LocalJobsTest extends AppTestBase {

    /**
     * Each page's adapter item is a Map; its gif_item value is the thumbnail's drawable id as an
     * Integer.
     */
    private static int thumbnail(GridView page, int position) {
        return (Integer) ((Map<?, ?>) page.getAdapter().getItem(position)).get("gif_item");
    }

    @Test
    public void categoriesShowTheirPages() throws Exception {
        Activity activity = launch().get();
        // The pager's parent is kept and its first child read again after every click, so the
        // check holds even if a click puts a new pager in place.
        ViewGroup pagerWrapper = (ViewGroup) activity.findViewById(R.id.viewPager).getParent();
        ViewGroup dots = activity.findViewById(R.id.viewGroup_indicator);
        int[] buttons = {R.id.button_mgg, R.id.button_mmm, R.id.button_zxh, R.id.button_bbj};
        // Expected per category, in button order: page count, first thumbnail and items on the
        // last page, with full pages holding 8. For mgg, 3 full pages and 7 more make 31
        // thumbnails, and mmm starts at st_32.
        int[] pages = {4, 6, 2, 3};
        int[] firstThumbnails = {R.drawable.st_1, R.drawable.st_32, R.drawable.st_99, R.drawable.st_108};
        int[] lastPageItems = {7, 3, 1, 8};
        for (int c = 0; c < buttons.length; c++) {
            activity.findViewById(buttons[c]).performClick();
            ViewPager pager = (ViewPager) pagerWrapper.getChildAt(0);
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, pager.getLayoutParams().height);
            assertEquals(pages[c], pager.getAdapter().getCount());
            // listPage holds one GridView per page of the shown category.
            List<GridView> shown = ReflectionHelpers.getField(activity, "listPage");
            assertEquals(firstThumbnails[c], thumbnail(shown.get(0), 0));
            assertEquals(8, shown.get(0).getAdapter().getCount());
            assertEquals(lastPageItems[c], shown.get(pages[c] - 1).getAdapter().getCount());
            assertEquals(pages[c], dots.getChildCount());
            // Right after a switch the first dot is current and the second is not.
            assertEquals(R.drawable.indicator_current, resId(dots.getChildAt(0)));
            assertEquals(R.drawable.indicator_default, resId(dots.getChildAt(1)));
            for (int b = 0; b < buttons.length; b++) {
                // Exactly the clicked button has the navitem_bg background.
                assertEquals(b == c, resId(activity.findViewById(buttons[b])) == R.drawable.navitem_bg);
            }
        }
        ViewPager pager = (ViewPager) pagerWrapper.getChildAt(0);
        // The loop ends on bbj, whose 3 pages make index 2 the last; moving there moves the
        // current dot from 0 to 2.
        pager.setCurrentItem(2);
        assertEquals(R.drawable.indicator_default, resId(dots.getChildAt(0)));
        assertEquals(R.drawable.indicator_current, resId(dots.getChildAt(2)));
    }

    @Test
    public void pickedEmoticonIsShownAndRecordedOver() throws Exception {
        Activity activity = launch().get();
        ViewGroup gifWrapper = (ViewGroup) activity.findViewById(R.id.gif_show).getParent();
        activity.findViewById(R.id.button_mmm).performClick();
        List<GridView> pages = ReflectionHelpers.getField(activity, "listPage");
        // Clicks position 1 on mmm's first page, whose items start at st_32, so the emoticon
        // expected is dy_33.
        pages.get(0).performItemClick(null, 1, 1);

        // The shown emoticon is taken as the wrapper's last child rather than the gif_show view
        // found at launch.
        ImageView shown = (ImageView) gifWrapper.getChildAt(gifWrapper.getChildCount() - 1);
        assertEquals(R.drawable.dy_33, shadowOf(shown.getDrawable()).getCreatedFromResId());
        // For this pick the file name is expected to carry 2 and 33, then digits, with extension
        // m4a.
        assertTrue(new File(record(activity, 1100)).getName().matches("file_2_33_\\d+\\.m4a"));
    }

    @Test
    public void longHoldRecordsAndOpensPlayDialog() throws Exception {
        Activity activity = launch().get();
        Button button = activity.findViewById(R.id.button_record);
        ViewGroup dialogGifWrapper = (ViewGroup) activity.findViewById(R.id.gif_show2).getParent();
        View overlay = activity.findViewById(R.id.relativelayout_recording);
        // Pressing is expected to show the recording overlay and switch the label to
        // text_record_end.
        touch(activity, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(activity.getString(R.string.text_record_end), button.getText());
        // Releasing at once makes the recording too short: the test expects the short-recording
        // toast and no play dialog.
        touch(activity, MotionEvent.ACTION_UP);
        settle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.relativelayout_play).getVisibility());
        assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());

        String path = record(activity, 1100);
        // With nothing picked the name carries 5 and 108, matching the default dy_108 emoticon,
        // under bqtalk_files on external storage.
        assertTrue(path.startsWith(Environment.getExternalStorageDirectory() + "/bqtalk_files/file_5_108_"));
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertEquals(activity.getString(R.string.text_record_start), button.getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativelayout_play).getVisibility());
        ImageView dialogGif = (ImageView) dialogGifWrapper.getChildAt(dialogGifWrapper.getChildCount() - 1);
        assertEquals(R.drawable.dy_108, shadowOf(dialogGif.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void noStorageCardNoRecording() throws Exception {
        // Set before launch so the app sees storage removed from the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity activity = launch().get();
        touch(activity, MotionEvent.ACTION_DOWN);
        assertEquals("存储卡已拔出，录音功能暂不可用", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.relativelayout_recording).getVisibility());
    }

    @Test
    public void playBackStartsAndStops() throws Exception {
        Activity activity = launch().get();
        String path = record(activity, 1100);
        // Registers the recorded path with the shadow as a 5000 ms clip with no preparation delay,
        // so a player can be prepared and started on it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        View play = activity.findViewById(R.id.button_play);

        // The first click starts playback of the recording, the second ends it, leaving the player
        // released in state END.
        play.performClick();
        settle();
        MediaPlayer player = ReflectionHelpers.getField(activity, "mPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        play.performClick();
        settle();
        player = ReflectionHelpers.getField(activity, "mPlayer");
        // Cancelling the dialog during playback is expected to release the player and hide the
        // dialog.
        activity.findViewById(R.id.button_dialog_cancle).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.relativelayout_play).getVisibility());

        // Makes setting this new recording as a data source throw IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(record(activity, 1100)), new IOException("unreadable"));
        List<MediaPlayer> created = new ArrayList<>();
        // Collects each MediaPlayer the app creates from here on, so the one that failed can be
        // checked.
        ShadowMediaPlayer.setCreateListener((unprepared, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device does
            created.add(unprepared);
        });
        play.performClick();
        settle();
        // Even when setting the data source fails, the first player created is expected to end
        // released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(created.get(0)).getState());
    }

    @Test
    public void leavingDeletesRecordings() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        File clip = new File(record(controller.get(), 1100));
        assertTrue(clip.exists());
        // Runs the rest of the lifecycle; destroy is expected to delete the clip and its folder.
        controller.pause().stop().destroy();
        assertFalse(clip.exists());
        assertFalse(clip.getParentFile().exists());
    }

    @Test
    public void revertDecodesEscapes() throws Exception {
        WXEntryActivity activity = (WXEntryActivity) launch().get();
        // revert is expected to turn backslash-u escapes into characters, leave text without them
        // as it is and give an empty string for null.
        assertEquals("你好", activity.revert("\\u4f60\\u597d"));
        assertEquals("plain text", activity.revert("plain text"));
        assertEquals("", activity.revert(null));
    }
}
