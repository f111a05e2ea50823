/*
 * Launches the app and prints a text sketch of its main screen: each category button with the
 * selected one marked, the thumbnail page count, one dot per indicator child filled for the
 * current page, the current emoticon's resource name and measured size, and the record button's
 * label. It asserts nothing; the sketch goes to standard output.
 */
package com.cynoria.bqtalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;

/** The README's start example: opens the app from its launcher intent and prints its main screen. */
public class LaunchExample extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        StringBuilder screen = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        for (int id : new int[] {R.id.button_mgg, R.id.button_mmm, R.id.button_zxh, R.id.button_bbj}) {
            Button button = activity.findViewById(id);
            // A button counts as selected when its background was made from navitem_bg, the same
            // check the other test classes use.
            boolean selected = resId(button) == R.drawable.navitem_bg;
            screen.append("category button: ").append(button.getText()).append(selected ? " (selected)\n" : "\n");
        }
        ViewPager pager = activity.findViewById(R.id.viewPager);
        screen.append("thumbnail pages: ").append(pager.getAdapter().getCount()).append("\ndots: ");
        ViewGroup dots = activity.findViewById(R.id.viewGroup_indicator);
        for (int i = 0; i < dots.getChildCount(); i++) {
            screen.append(resId(dots.getChildAt(i)) == R.drawable.indicator_current ? "●" : "○");
        }
        ImageView gif = activity.findViewById(R.id.gif_show);
        // The emoticon is named by the resource its drawable was created from, dy_108 in the
        // default state StartTest checks.
        int gifId = shadowOf(gif.getDrawable()).getCreatedFromResId();
        screen.append("\ncurrent emoticon: ").append(activity.getResources().getResourceEntryName(gifId))
                .append(", ").append(gif.getMeasuredWidth()).append("x").append(gif.getMeasuredHeight()).append(" px")
                .append("\nrecord button: ").append(((Button) activity.findViewById(R.id.button_record)).getText());
        System.out.println(screen);
    }
}
