/*
 * Exercises the activity feed module end to end against the backend replacement, from a launcher
 * started anew before each test. The helpers open screens by launching whatever the previous
 * screen started. They search the view tree for the feed and refresh views, and they read list
 * rows either as data items or as freshly built row views. Posting and liking need the demo login
 * first. Camera and gallery results are played back into the add-post screen by hand. The backend
 * can be stopped, or made to drop uploads, to test failures.
 */
package com.melvovio.app.modules.activityfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.modules.activityfeed.view.ActivityFeedPopupWindow;
import com.melvovio.app.modules.activityfeed.view.ActivityFeedView;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.globalequityorganization5855.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The activity feed (module 94) against the backend replacement: feed, adding posts, likes, leaderboard, post detail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own Host and backend.
     */
    @Rule
    public final Host host = new Host();
    /**
     * The app's first launcher, set by start() before each test and used to open the feed.
     */
    private BaseLauncher launcher;

    @Before
    public void start() throws Exception {
        launcher = host.startApp(BaseLauncher.class);
    }

    private void login() throws Exception {
        // Logs in as the demo user through the same request and response handling the login uses.
        // The assertion fails the test if the response is not accepted.
        assertTrue(UserModule.handleResponse(launcher, UserModule.getLoginResponse(launcher, "demo", "demo123")));
    }

    private BaseActivity openFeed() throws Exception {
        // Tapping the module cell only records a start intent; open turns it into the screen.
        Host.tap(launcher.getWindow().getDecorView(), "Activity Feed");
        return open(launcher);
    }

    /** Launches the screen that from started last, and lets it load. */
    private BaseActivity open(Activity from) throws Exception {
        // Robolectric records started activities without running them, so the screen is built from
        // the recorded intent. It then gets 1.5 seconds of idle time to load its data.
        BaseActivity screen = host.launch(shadowOf(from).getNextStartedActivity());
        host.idleFor(1500);
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return (T) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    private static ActivityFeedView feedView(Activity screen) {
        // Both the feed and the post detail hold an ActivityFeedView somewhere in their window.
        return find(screen.getWindow().getDecorView(), ActivityFeedView.class);
    }

    /** Each row's text: a header, the comment prompt row, then the posts. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // A TCObject item is a post and is shown by its text; a null item is the header, and
            // any other item is the comment prompt.
            out.add(item instanceof TCObject ? ((TCObject) item).get("text") : item == null ? "header" : "prompt");
        }
        return out;
    }

    private static View row(ListView list, int position) {
        // Builds a new row view from the adapter's current data instead of taking an on-screen
        // child. This works before layout and reflects each reload.
        return list.getAdapter().getView(position, null, list);
    }

    private static void tapRow(ListView list, int position) {
        // The position doubles as the row id; idling afterwards lets the click's work finish.
        list.performItemClick(row(list, position), position, position);
        Host.idle();
    }

    /** Posts and social posts shown newest first; pull to refresh reloads them, and offline keeps them; a post opens its detail, a tweet its link. */
    @Test
    public void feedShowsPostsAndOpensThem() throws Exception {
        BaseActivity feed = openFeed();
        ActivityFeedView list = feedView(feed);
        Host.screenshot(feed, "feed");
        assertEquals("Activity Feed", feed.getSupportActionBar().getTitle());
        // Position 0 is the prompt row, followed by the posts, newest first.
        List<String> expected = List.of("prompt", "The main stage is filling up.", "Great keynote on equity plans this morning!",
                "Doors open at 8:00 for #GEO2024", "See you tomorrow at the GEO Annual Conference.");
        assertEquals(expected, rows(list));
        assertTrue(Host.texts(feed).containsAll(List.of("Write a comment…", "Mark Peters", "The main stage is filling up.")));

        // Emptying the posts table proves that the refresh fills it again from the backend, not
        // from what was stored.
        DB.remove("posts", null, null);
        SwipeRefreshLayout swipe = find(feed.getWindow().getDecorView(), SwipeRefreshLayout.class);
        pullToRefresh(swipe);
        assertEquals(expected, rows(list));
        host.backend.stop(); // offline: the stored posts stay and the spinner stops
        pullToRefresh(swipe);
        assertEquals(expected, rows(list));

        tapRow(list, 1);
        Intent detail = shadowOf(feed).getNextStartedActivity();
        // Row 1 is one of the app's own posts, so it opens the detail screen with its post id as
        // the parent.
        assertEquals(Navigation.ACTIVITY_DETAIL, detail.getStringExtra("clazz"));
        assertEquals("7803", detail.getStringExtra("parentpostid"));
        // Rows 3 and 4 are social posts, and each opens its link as the intent's data.
        tapRow(list, 3);
        assertEquals("https://twitter.com/geo_org/status/1790000000000000001", shadowOf(feed).getNextStartedActivity().getDataString());
        tapRow(list, 4);
        assertEquals("https://www.facebook.com/101234/posts/205678", shadowOf(feed).getNextStartedActivity().getDataString());
    }

    private void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // setRefreshing never calls the refresh listener, and a real pull needs a drag gesture.
        // The private listener field is therefore read by reflection and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on first, so the assertion below shows that the load itself turned
        // it off, on success and on failure alike.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        host.idleFor(1500);
        assertFalse(swipe.isRefreshing());
    }

    /** The add action opens the post screen; a camera photo is downsampled, uploaded, and the post shows it in the feed. */
    @Test
    public void addPostWithCameraPhoto() throws Exception {
        login();
        BaseActivity feed = openFeed();
        // Clicks the feed's add item by its menu id; the add-post screen is then the next started
        // activity.
        shadowOf(feed).clickMenuItem(2016);
        BaseActivity add = open(feed);
        ((EditText) add.findViewById(R.id.text)).setText("Photo from the floor");
        add.findViewById(R.id.takePicture).performClick();
        // The first dialog item takes a photo with the camera.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);

        ShadowActivity.PermissionsRequest asked = shadowOf(add).getLastRequestedPermission();
        shadowOf(Host.app()).grantPermissions(asked.requestedPermissions);
        // The grants answer the permissions the screen actually asked for, with one result per
        // permission; the array holds two grants.
        add.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(add).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is expected to write to the file behind this URI, so the photo is written
        // there before RESULT_OK is returned.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePhoto(new FileOutputStream(output.getPath()));
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, add.findViewById(R.id.image).getVisibility());
        host.idleFor(100);
        Host.screenshot(add, "feed-add-post");

        // Menu item 31 sends the post; on success the screen finishes.
        shadowOf(add).clickMenuItem(31);
        host.idleFor(1500);
        assertTrue(add.isFinishing());
        // The feed is opened anew so that it loads the new post. Position 1 is the newest post,
        // after the prompt.
        TCObject post = (TCObject) feedView(openFeed()).getItemAtPosition(1);
        assertEquals("Photo from the floor", post.get("text"));
        assertEquals("picture", post.get("type"));
        assertEquals("demo", post.get("username"));
        // The picture is fetched from the URL the backend stored, to measure what was actually
        // uploaded.
        try (InputStream in = new URL(post.get("url")).openStream()) {
            assertEquals(100, BitmapFactory.decodeStream(in).getWidth()); // 400 px wide, sampled by 4
        }
    }

    /** Plays the camera or gallery app: a 400x300 photo. */
    private static void writePhoto(OutputStream out) throws Exception {
        // A plain-colour bitmap compressed losslessly. The stream is closed here so that the
        // reader sees the whole file.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** The add-post screen (camera and storage granted) that has asked the gallery for a photo: its pick is the next started activity. */
    private BaseActivity addPostPickingFromGallery() throws Exception {
        login();
        // Granting camera and storage up front means picking asks for no permission.
        shadowOf(Host.app()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        BaseActivity feed = openFeed();
        // Row 0 of the feed is the comment prompt, which also opens the add-post screen.
        tapRow(feedView(feed), 0);
        BaseActivity add = open(feed);
        add.findViewById(R.id.takePicture).performClick();
        // The second dialog item picks from the gallery.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        return add;
    }

    /** A PNG of that name as the media store lists it; its file is not written yet. */
    private static Uri galleryEntry(BaseActivity add, String name) {
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The inserted entry gives a content URI whose file is written later, or never.
        return add.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
    }

    /** A post with a gallery photo that the server cannot take, or whose upload fails: the screen stays with its text and says so. */
    @Test
    public void failedPostKeepsTheText() throws Exception {
        BaseActivity add = addPostPickingFromGallery();
        EditText text = (EditText) add.findViewById(R.id.text);
        text.setText("Keep this");

        Intent pick = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Picking starts ACTION_PICK on the external images store.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        Uri picked = galleryEntry(add, "gallery.png");
        // Writes the photo into the picked entry so the screen can read and show it.
        writePhoto(add.getContentResolver().openOutputStream(picked));
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(View.VISIBLE, add.findViewById(R.id.image).getVisibility());

        // With the backend down, the post request fails.
        host.backend.stop();
        shadowOf(add).clickMenuItem(31);
        host.idleFor(1500);
        // The failure is reported as a toast with the generic error text.
        assertEquals(add.getString(R.string.somethingwrong), ShadowToast.getTextOfLatestToast());
        assertEquals("Keep this", text.getText().toString());
        assertFalse(add.isFinishing());
        // The progress dialog shown while posting is gone after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        host.startBackend();
        host.backend.dropUploads = true; // the photo's upload loses its connection: no post goes without it
        shadowOf(add).clickMenuItem(31);
        host.idleFor(1500);
        // The post's own request never reaches the backend once its picture's upload fails.
        assertFalse(host.backend.requests().contains("activity/addPost"));
        assertFalse(add.isFinishing());
    }

    /** A gallery photo whose file cannot be read is told, and no empty picture is shown. */
    @Test
    public void unreadableGalleryPhotoIsTold() throws Exception {
        BaseActivity add = addPostPickingFromGallery();
        Intent pick = shadowOf(add).getNextStartedActivity();
        Uri picked = galleryEntry(add, "gone.png"); // no file written
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(add.getString(R.string.somethingwrong), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, add.findViewById(R.id.image).getVisibility());
    }

    /** Tapping the like icon likes a post, tapping it again unlikes it; the feed reloads the counts each time. */
    @Test
    public void likeAndUnlike() throws Exception {
        login();
        ActivityFeedView list = feedView(openFeed());
        // The first tap is on the like icon and the second on its count; both act as the same
        // toggle.
        row(list, 1).findViewById(R.id.likes).performClick();
        host.idleFor(1500);
        // The row view is built again after the reload, so its count shows the backend's new
        // value.
        assertEquals("1", ((TextView) row(list, 1).findViewById(R.id.likesTxt)).getText().toString());
        // The item's liked flag changes together with the count.
        assertEquals("1", ((TCObject) list.getItemAtPosition(1)).get("liked"));
        row(list, 1).findViewById(R.id.likesTxt).performClick();
        host.idleFor(1500);
        assertEquals("0", ((TextView) row(list, 1).findViewById(R.id.likesTxt)).getText().toString());
        assertEquals("0", ((TCObject) list.getItemAtPosition(1)).get("liked"));
    }

    /** The leaderboard tab lists authors by score from their posts, comments and likes, with medal icons. */
    @Test
    public void leaderboardRanksUsers() throws Exception {
        BaseActivity feed = openFeed();
        // Switches to the leaderboard tab by its visible title and lets it load.
        Host.tap(feed.getWindow().getDecorView(), "Leaderboard");
        host.idleFor(1500);
        Host.screenshot(feed, "feed-leaderboard");
        ListView board = (ListView) feed.findViewById(android.R.id.list);
        // The backend data gives exactly two authors a score.
        assertEquals(2, board.getCount());
        View first = board.getChildAt(0);
        assertEquals("Mark Peters", ((TextView) first.findViewById(R.id.text)).getText().toString());
        assertEquals("15 pts", ((TextView) first.findViewById(R.id.sub1)).getText().toString());
        assertEquals("MP", ((TextView) first.findViewById(R.id.initial)).getText().toString()); // no picture
        // The top author gets the gold medal drawable, checked by the resource it was created
        // from.
        assertEquals(R.drawable.leaderboard_gold, shadowOf(((ImageView) first.findViewById(R.id.leaderboardicon)).getDrawable()).getCreatedFromResId());
        assertEquals("11 pts", ((TextView) board.getChildAt(1).findViewById(R.id.sub1)).getText().toString());
        assertEquals(R.drawable.leaderboard_silver, shadowOf(((ImageView) board.getChildAt(1).findViewById(R.id.leaderboardicon)).getDrawable()).getCreatedFromResId());
    }

    /** The leaderboard's view comes back after it is detached (as from the back stack), with its rows and no loading dialog left. */
    @Test
    public void leaderboardViewComesBack() throws Exception {
        BaseActivity feed = openFeed();
        Host.tap(feed.getWindow().getDecorView(), "Leaderboard");
        host.idleFor(1500);
        Fragment board = null;
        // The leaderboard is a child fragment of the fragment in contentbox1; the loop keeps the
        // last LeaderbordFragment it finds.
        for (Fragment f : feed.getSupportFragmentManager().findFragmentById(R.id.contentbox1).getChildFragmentManager().getFragments())
            board = f instanceof LeaderbordFragment ? f : board;
        FragmentManager fm = board.getFragmentManager();
        // commitNow runs each transaction at once, so the detach destroys the fragment's view and
        // the attach makes a new one before the assertions.
        fm.beginTransaction().detach(board).commitNow();
        fm.beginTransaction().attach(board).commitNow();
        assertEquals(2, ((ListView) board.getView().findViewById(android.R.id.list)).getCount());
        // The loading dialog shown for the reload must not stay up.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Sharing a picture post, from its detail and from its feed row, attaches the picture (the app's folder made first). */
    @Test
    public void sharingAPicturePostAttachesThePicture() throws Exception {
        login();
        BaseActivity feed = openFeed();
        tapRow(feedView(feed), 1);
        BaseActivity detail = open(feed);
        detail.findViewById(R.id.share).performClick();
        // The share intent carries the picture as its stream.
        assertNotNull(shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
        // Deleting the files and the folder after the first share makes the second share, from the
        // row, create the folder again.
        File folder = new File(Environment.getExternalStorageDirectory(), "Melvovio");
        for (File f : folder.listFiles())
            f.delete();
        assertTrue(folder.delete());
        row(feedView(feed), 1).findViewById(R.id.share).performClick();
        assertNotNull(shadowOf(feed).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** A post's detail shows it with its comments; like asks a logged-out user to log in, then counts; share sends the text; a comment is added. */
    @Test
    public void postDetail() throws Exception {
        BaseActivity feed = openFeed();
        // Row 2 of the feed is the keynote post, which has one comment.
        tapRow(feedView(feed), 2);
        BaseActivity detail = open(feed);
        Host.screenshot(detail, "feed-detail");
        ActivityFeedView comments = feedView(detail);
        assertTrue(Host.texts(detail).contains("Great keynote on equity plans this morning!"));
        // The detail's list holds the post's header, then the prompt, then the post's single
        // comment.
        assertEquals("[header, prompt, Agreed, the slides are worth a second look.]", rows(comments).toString());

        detail.findViewById(R.id.likes).performClick();
        // Liking while logged out starts the login screen and changes no count.
        assertEquals(Login.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        login();
        TextView likes = (TextView) detail.findViewById(R.id.likesTxt);
        // After login the post shows one earlier like, so the user's like makes two.
        assertEquals("1", likes.getText().toString());
        detail.findViewById(R.id.likes).performClick();
        host.idleFor(1000);
        assertEquals("2", likes.getText().toString());

        detail.findViewById(R.id.share).performClick();
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A post without a picture is shared as plain text.
        assertEquals("Great keynote on equity plans this morning!", share.getStringExtra(Intent.EXTRA_TEXT));

        tapRow(comments, 1); // a text comment from the prompt row
        BaseActivity add = open(detail);
        ((EditText) add.findViewById(R.id.text)).setText("Count me in");
        shadowOf(add).clickMenuItem(31);
        host.idleFor(1500);
        assertTrue(add.isFinishing());
        comments.onResume(); // as the detail does when it shows again
        host.idleFor(1500);
        // The new comment is listed before the older one.
        assertEquals("[header, prompt, Count me in, Agreed, the slides are worth a second look.]", rows(comments).toString());
    }

    /** The popup window created for a post: like reloads the feed, reply opens the post, share sends its text. */
    @Test
    public void popupWindowForAPost() throws Exception {
        login();
        BaseActivity feed = openFeed();
        ActivityFeedView list = feedView(feed);
        // The popup is created directly for the feed's list, without a long press.
        ActivityFeedPopupWindow popup = new ActivityFeedPopupWindow(feed, list);
        // Position 2 is the second post, the keynote post.
        popup.setTCObject((TCObject) list.getItemAtPosition(2));
        TextView like = popup.getContentView().findViewById(R.id.like);
        assertEquals("Like", like.getText().toString());
        like.performClick();
        host.idleFor(1500);
        TCObject liked = (TCObject) list.getItemAtPosition(2);
        // The like reloaded the feed, so the item is read again; its count is now two.
        assertEquals("2", liked.get("numberoflikes"));
        // Setting the reloaded item again updates the label, which now offers Unlike.
        popup.setTCObject(liked);
        assertEquals("Unlike", like.getText().toString());

        popup.getContentView().findViewById(R.id.reply).performClick();
        // Reply starts the post's detail with the post's id as the parent.
        assertEquals("7801", shadowOf(feed).getNextStartedActivity().getStringExtra("parentpostid"));
        popup.getContentView().findViewById(R.id.share).performClick();
        // Share sends the post's text as plain text, like the share button on the detail screen.
        assertEquals("Great keynote on equity plans this morning!",
                shadowOf(feed).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
