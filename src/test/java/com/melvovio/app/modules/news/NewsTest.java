package com.melvovio.app.modules.news;

import static com.melvovio.app.modules.attendees.AttendeesTest.openModule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.utils.Navigation;
import com.melvovio.globalequityorganization5855.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

/** The news module (launcher row 2001): stored news, Twitter, Facebook and Instagram tabs, and the merged news feed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsTest {

    @Rule
    public final Host host = new Host();

    private List<String> tab(BaseActivity a, ViewPager pager, int i) throws Exception {
        pager.setCurrentItem(i, false);
        host.idleFor(600);
        Host.screenshot(a, "news-tab-" + i);
        return Host.texts(a);
    }

    /** The tabs from the launcher's News cell; a stored news item opens in the detail screen with its link. */
    @Test
    public void tabsShowStoredNewsAndTheSocialFeeds() throws Exception {
        Launcher launcher = host.startApp(Launcher.class);
        Host.tap(launcher.getWindow().getDecorView(), "News");
        BaseActivity a = host.follow(BaseActivity.class, 5000);
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        assertTrue(tab(a, pager, 0).containsAll(Arrays.asList("News", "Twitter", "Facebook", "Instagram",
                "Programme published", "Keynote speaker announced", "Early registration closes")));
        assertTrue(tab(a, pager, 1).containsAll(Arrays.asList("GEOconference", "Three days to go! #GEO2024")));
        assertTrue(tab(a, pager, 2).containsAll(Arrays.asList("The venue is ready.", "Registration desk opens at 8:00.")));
        assertTrue(tab(a, pager, 3).containsAll(Arrays.asList("geo_events", "Setting up the stage")));

        pager.setCurrentItem(0, false);
        host.idleFor(300);
        GridView grid = (GridView) a.findViewById(R.id.grid);
        grid.performItemClick(grid.getChildAt(2), 2, 0); // the first cell under the header row
        BaseActivity detail = host.follow(BaseActivity.class, 5000);
        Host.screenshot(detail, "news-detail");
        assertTrue(Host.texts(detail).containsAll(Arrays.asList("Keynote speaker announced", "Kenji Tanaka opens the conference.")));
        Host.tap(a.getWindow().getDecorView(), "Programme published");
        detail = host.follow(BaseActivity.class, 5000);
        assertTrue(Host.texts(detail).contains("Read more"));
    }

    private BaseActivity detail;

    private List<String> openFeedItem(BaseActivity feed, ListView list, int position) throws Exception {
        list.performItemClick(list.getChildAt(position), position, 0);
        detail = host.follow(BaseActivity.class, 5000);
        host.idleFor(1000);
        Host.screenshot(detail, "news-feed-detail-" + position);
        return Host.texts(detail);
    }

    /** The news feed, as the launcher opens it. */
    private BaseActivity openFeed() throws Exception {
        Launcher launcher = host.startApp(Launcher.class);
        Navigation.open(launcher, new Intent(), Navigation.NEWS_FEED, "Feed");
        BaseActivity feed = host.follow(BaseActivity.class, 5000);
        host.idleFor(1000);
        return feed;
    }

    /** getNews/complete newest first; each source opens its detail: a tweet with its Twitter link, an Instagram post without one. */
    @Test
    public void feedListsAllSourcesAndOpensTheirDetails() throws Exception {
        BaseActivity feed = openFeed();
        Host.screenshot(feed, "news-feed");
        ListView list = (ListView) feed.findViewById(android.R.id.list);
        String[] ids = {"990001", "123_456", "8001", "123_457", "777", "8002", "8003"};
        assertEquals(ids.length, list.getCount());
        for (int i = 0; i < ids.length; i++)
            assertEquals(ids[i], ((FeedObject) list.getItemAtPosition(i)).id);

        List<String> tweet = openFeedItem(feed, list, 0);
        assertTrue(tweet.containsAll(Arrays.asList("GEOconference", "Three days to go! #GEO2024", "Open on Twitter")));
        assertEquals(View.GONE, detail.findViewById(android.support.design.R.id.icon).getVisibility()); // no picture slot
        List<String> facebook = openFeedItem(feed, list, 1);
        assertTrue(facebook.containsAll(Arrays.asList("GEO Conference", "Open on Facebook")));
        List<String> instagram = openFeedItem(feed, list, 4);
        assertTrue(instagram.contains("Setting up the stage"));
        // its picture shows although the Facebook images before it were asked for over https
        assertNotNull(((ImageView) detail.findViewById(android.support.design.R.id.icon)).getDrawable());
        assertFalse(instagram.contains("Open on Twitter"));

        // the filter bar (menu item 2011) hides a source's items
        feed.getToolbar().getMenu().performIdentifierAction(2011, 0);
        host.idleFor(300);
        feed.findViewById(R.id.toggle_twitter).performClick();
        host.idleFor(300);
        Host.screenshot(feed, "news-feed-filtered");
        assertFalse(Host.texts(feed).contains("Three days to go! #GEO2024"));
        assertTrue(Host.texts(feed).contains("The venue is ready."));
    }

    /** Back from a news item opened over the tabs in the same screen (a back-stack entry), the tabs show again. */
    @Test
    public void tabsShowAgainBackFromAnItemOpenedOverThem() throws Exception {
        BaseActivity a = openModule(host, "News");
        Navigation.open(a, new Intent().putExtra("id", "8002"), Navigation.NEWS_DETAIL, "News", Navigation.OpenType.ActivityChild, false);
        Host.idle();
        a.getSupportFragmentManager().popBackStackImmediate();
        host.idleFor(600);
        assertTrue(Host.texts(a).contains("Programme published"));
    }

    /** A news id with no stored row (a link to an item not synced yet) opens an empty detail. */
    @Test
    public void detailOfAnUnknownNewsIdOpens() throws Exception {
        Launcher launcher = host.startApp(Launcher.class);
        Navigation.open(launcher, new Intent().putExtra("id", "8999"), Navigation.NEWS_DETAIL, "News");
        BaseActivity detail = host.follow(BaseActivity.class, 5000);
        host.idleFor(300);
        assertTrue(detail.getSupportFragmentManager().findFragmentById(R.id.contentbox1) instanceof NewsDetailFragment);
    }

    /** Up leaves the feed without opening its filter bar. */
    @Test
    public void upDoesNotOpenTheFilterBar() throws Exception {
        BaseActivity feed = openFeed();
        shadowOf(feed).clickMenuItem(android.R.id.home);
        assertNull(feed.findViewById(R.id.toggle_twitter));
        assertTrue(feed.isFinishing());
    }
}
