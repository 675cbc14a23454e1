/*
 * Opens a two-tab subclass of BaseTabbedFragment in BaseActivity, using the extras that select a
 * screen and give it a title. It checks that both tab titles and the first page show, and that
 * tapping the second tab moves the pager to page 1. It also checks that result code 415 from a
 * screen opened here finishes this one with a link back to its launcher.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.utils.classes.FragmentWithTitle;
import com.melvovio.globalequityorganization5855.R;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The tabbed-screen base, through a two-tab subclass opened in BaseActivity as Navigation opens screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseTabbedFragmentTest {

    /**
     * Fills the base's fragments list after super.onActivityCreated and only then calls
     * setupAdapterAndViewpager, so the pager is set up with both tabs in this order.
     */
    public static class TwoTabs extends BaseTabbedFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            fragments.add(new FragmentWithTitle(Page.of("Agenda page"), "Agenda"));
            fragments.add(new FragmentWithTitle(Page.of("Speakers page"), "Speakers"));
            setupAdapterAndViewpager();
        }
    }

    /**
     * A page whose only view is a TextView holding the "text" argument, so its content shows up in
     * Host.texts.
     */
    public static class Page extends BaseFragment {
        static Page of(String text) {
            Page p = new Page();
            p.setArguments(new Bundle());
            p.getArguments().putString("text", text);
            return p;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView tv = new TextView(getActivity());
            tv.setText(getArguments().getString("text"));
            return tv;
        }
    }

    @Rule
    public final Host host = new Host();

    @Test
    public void showsTabTitlesSwitchesPagesAndLinks415BackToItsLauncher() throws Exception {
        Intent intent = new Intent(Host.app(), BaseActivity.class);
        // clazz names the fragment class that BaseActivity shows; eventid and launcherid are what
        // the 415 result must carry back.
        intent.putExtra("clazz", TwoTabs.class.getName());
        intent.putExtra("title", "Programme");
        intent.putExtra("eventid", "1001");
        intent.putExtra("launcherid", "2010");
        BaseActivity screen = host.launch(intent);
        host.idleFor(200);
        Host.screenshot(screen, "tabs-first");
        assertTrue(Host.texts(screen).containsAll(Arrays.asList("Agenda", "Speakers", "Agenda page")));

        // The tab strip's first child holds one TextView per tab; index 1 is Speakers.
        TextView speakers = (TextView) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1);
        speakers.performClick();
        host.idleFor(500);
        Host.screenshot(screen, "tabs-second");
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(Host.texts(screen).contains("Speakers page"));

        // a screen opened from here answers 415 (restart) without data
        screen.startActivityForResult(new Intent(screen, BaseActivity.class), 7);
        // Delivers 415 with a null intent for request 7, as a child screen asking for a restart
        // would.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), 415, null);
        assertTrue(screen.isFinishing());
        assertEquals(415, shadowOf(screen).getResultCode());
        // The link is built from the launcherid extra, 2010, and the eventid extra is passed on
        // unchanged.
        assertEquals("/launcherId:2010", shadowOf(screen).getResultIntent().getStringExtra("linktomodule"));
        assertEquals("1001", shadowOf(screen).getResultIntent().getStringExtra("eventid"));
    }
}
