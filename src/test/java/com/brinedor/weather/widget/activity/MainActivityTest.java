/*
 * Robolectric tests of the catalogue screen MainActivity: its full-screen window, the sizing of
 * the preview, the tip that depends on whether the main weather app is installed, and the
 * catalogue grid filled from the API. Every test except the failed-load one starts the API server
 * first and waits in open until the grid holds three entries, the number the catalogue data
 * supplies. Install and removal broadcasts are sent while the activity is open, to check that its
 * tip switches without recreating it.
 */
package com.brinedor.weather.widget.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brinedor.weather.widget.PhoneTestBase;
import com.brinedor.weather.widget.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends PhoneTestBase {

    /**
     * Waiting on the child count keeps the assertions from running before the asynchronous
     * catalogue result has reached the main thread.
     */
    private MainActivity open() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView grid = activity.findViewById(R.id.recyclerview);
        services.runUntil(() -> grid.getChildCount() == 3);
        return activity;
    }

    @Test
    public void withoutMainAppShowsDownloadTipAndButtonToStoreListing() throws Exception {
        start(false);
        MainActivity activity = open();
        // FLAG_FULLSCREEN is checked by masking, because the window flags carry other bits too.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        View preview = activity.findViewById(R.id.img_widget);
        // The preview keeps a 680 by 510 ratio in integer math, multiplying first: a 1080 px wide
        // preview must get a height of 510 × 1080 / 680 = 810.
        assertEquals(510 * preview.getWidth() / 680, preview.getLayoutParams().height);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_down).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_sucess).getVisibility());
        // Tapping bt must start an activity whose data is STORE_LISTING.
        activity.findViewById(R.id.bt).performClick();
        assertEquals(STORE_LISTING, nextActivity().getDataString());
    }

    @Test
    public void withMainAppShowsActivatedTipAsHtml() throws Exception {
        start(true);
        MainActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_sucess).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bt).getVisibility());
        // The tip is read as plain text, so any markup in the string must be rendered away,
        // leaving only the words.
        assertEquals("The widget is activated: add it to your home screen.", text(activity.findViewById(R.id.scrollview), R.id.tv_sucess));
    }

    @Test
    public void catalogueFillsGridMarksInstalledEntryAndOpensDownloadUrlAndReusedHoldersAreMarkedAnew() throws Exception {
        start(false);
        RecyclerView grid = open().findViewById(R.id.recyclerview);
        // Entries appear in catalogue order: the clock entry first, the battery entry second, and
        // the installed entry third.
        View clock = grid.getChildAt(0);
        assertEquals("Clock Widget", text(clock, R.id.fragment_widget_title));
        assertEquals(View.VISIBLE, clock.findViewById(R.id.fragment_item_down).getVisibility());
        View self = grid.getChildAt(2);
        assertEquals(View.GONE, self.findViewById(R.id.fragment_item_down).getVisibility());
        assertEquals(View.VISIBLE, self.findViewById(R.id.fragment_item_already_down).getVisibility());
        // Both the download button and the image open a market URI built from the entry's package.
        clock.findViewById(R.id.fragment_item_down).performClick();
        assertEquals("market://details?id=com.example.widget.clock", nextActivity().getDataString());
        grid.getChildAt(1).findViewById(R.id.fragment_item_img).performClick();
        assertEquals("market://details?id=com.example.widget.battery", nextActivity().getDataString());
        // Rebinding the installed entry's holder with the data at position 0 checks that binding
        // sets both visibilities again rather than keeping those of the previous entry.
        grid.getAdapter().bindViewHolder(grid.getChildViewHolder(self), 0);
        assertEquals(View.VISIBLE, self.findViewById(R.id.fragment_item_down).getVisibility());
        assertEquals(View.GONE, self.findViewById(R.id.fragment_item_already_down).getVisibility());
    }

    @Test
    public void failedCatalogueLoadLeavesGridEmpty() throws Exception {
        // start is not called, so no API server is listening and the catalogue request fails. The
        // sleep gives the background request time to fail before the main looper runs, and the
        // grid must then stay empty.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Thread.sleep(500);
        services.run();
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerview)).getChildCount());
    }

    @Test
    public void installBroadcastsSwitchTheOpenScreensTip() throws Exception {
        start(false);
        MainActivity activity = open();
        app.sendBroadcast(new Intent("com.brinedor.weather.widget.green.INSTALLED_MAINAPP"));
        // services.run lets each broadcast be handled on the main looper before the views are
        // checked.
        services.run();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_sucess).getVisibility());
        // After removal, the download tip and the store button must both come back.
        app.sendBroadcast(new Intent("com.brinedor.weather.widget.green.REMOVE_MAINAPP"));
        services.run();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_down).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt).getVisibility());
    }

    @Test
    public void addGuideOpensWidgetActivityWithTransition() throws Exception {
        start(false);
        MainActivity activity = open();
        // tv_add must open the guide screen with R.anim.anim as the enter animation.
        activity.findViewById(R.id.tv_add).performClick();
        Intent intent = nextActivity();
        assertEquals(WidgetActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(R.anim.anim, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        WidgetActivity guide = Robolectric.buildActivity(WidgetActivity.class, intent).setup().get();
        // The first child under the guide's content root must be a TextView that shows
        // add_widget_guide.
        View guideText = ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(guide.getString(R.string.add_widget_guide), ((TextView) guideText).getText().toString());
    }
}
