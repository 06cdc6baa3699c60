/*
 * Checks three simple screens. WebActivity must load its url extra and show its subtitle extra.
 * The video and legal lists must each start the right intent when a row is tapped. clickRow finds
 * the list in the activity's first fragment and taps a row through Screens.tap, so each list test
 * can then read the intent the activity started.
 */
package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.pelvofen.mailapplib.Screens;

import core.mail.app.Ids;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebAndListScreensTest {

    @Test
    public void webActivityLoadsTheUrlAndShowsTheSubtitle() {
        Intent intent = new Intent()
                .putExtra("url", "file:///android_asset/copyright.html")
                .putExtra("subtitle", "Copyright");
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();

        WebView web = activity.findViewById(Ids.wbv);
        // The shadow WebView records the last URL passed to it, so no page has to load for this
        // check.
        assertEquals("file:///android_asset/copyright.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("Copyright", activity.getSupportActionBar().getSubtitle());
    }

    /** Taps the list row at this position of the activity's list fragment. */
    private static ListView clickRow(ActivityController<?> controller, int position) {
        ListFragment fragment = (ListFragment) ((androidx.fragment.app.FragmentActivity) controller.get())
                .getSupportFragmentManager().getFragments().get(0);
        ListView list = fragment.getListView();
        Screens.tap(list, position);
        return list;
    }

    @Test
    public void videoListOpensTheTappedLink() {
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class).setup();
        // Row 2 starts a VIEW intent for its video link, leaving the choice of app to the system.
        ListView list = clickRow(controller, 2);

        // The video list has five rows in all.
        assertEquals(5, list.getCount());
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://www.youtube.com/watch?v=F9mn6fVdwhQ", started.getDataString());
    }

    @Test
    public void legalListOpensTheTappedAssetPage() {
        ActivityController<LegalActivity> controller = Robolectric.buildActivity(LegalActivity.class).setup();
        ListView list = clickRow(controller, 3);
        float density = list.getResources().getDisplayMetrics().density;
        // Row 0 is 12 dp tall, converted to pixels by the screen density and rounded; at density 2
        // that is 24 px.
        assertEquals(Math.round(12 * density), Screens.row(list, 0).getHeight());

        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        // Row 3 opens the privacy policy asset page inside WebActivity, passing it as the url
        // extra.
        assertEquals("file:///android_asset/privacy_policy.html", started.getStringExtra("url"));
    }
}
