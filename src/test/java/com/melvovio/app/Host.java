/*
 * Starts BackendServer on a fixed port, grants location permissions and launches activities
 * through Robolectric controllers. It follows the activities and services the app starts until a
 * wanted activity type shows. Every launched activity is kept in screens and its controller in
 * controllers. stop tears them all down, stops the backend and clears the app's static databases,
 * so a rule instance leaves nothing behind for the next test. The static helpers read and drive
 * the view tree: collecting texts, tapping by text, drawing screenshots and feeding a QR frame to
 * the scanner's camera.
 */
package com.melvovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.localization.LocalizationDatabase;
import com.melvovio.backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Plays the host's part for the start runner and the tests (as a rule): backend, permissions, started activities and services. */
public class Host extends ExternalResource {

    public static final int PORT = 18080;

    public BackendServer backend;
    /**
     * Every launched activity, oldest first, finished ones included; follow also checks these for
     * activities they started.
     */
    public final List<Activity> screens = new ArrayList<>();
    /**
     * Controllers of launched activities, kept so that stop can pause, stop and destroy each.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    public Host startBackend() throws Exception {
        backend = BackendServer.start(PORT);
        return this;
    }

    /**
     * As a JUnit rule, this tears everything down after each test, whether it passed or failed.
     */
    @Override
    protected void after() {
        stop();
    }

    public void stop() {
        for (ActivityController<?> c : controllers) {
            try {
                // A RuntimeException from one teardown is swallowed so the other controllers and
                // the cleanup below still run.
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        controllers.clear();
        screens.clear();
        if (backend != null)
            backend.stop();
        // Without this, a later test would get the data file chosen by useData or useLaunchers.
        System.clearProperty("backend.data");
        // the app keeps its databases in static fields: the next test starts with fresh ones
        if (DB.getDatabase() != null)
            DB.getDatabase().close();
        Event.getInstance().clear();
        try {
            // LocalizationDatabase keeps its handle in the private static field db, reached by
            // reflection and set to null; if that field is renamed, this fails with
            // IllegalStateException.
            Field db = LocalizationDatabase.class.getDeclaredField("db");
            db.setAccessible(true);
            db.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the translations that the update downloads in the background are stored. */
    public static void awaitTranslation(String key) throws Exception {
        // At most 100 waits of 50 ms, about 5 s; it returns without error if the key never
        // appears.
        for (int i = 0; i < 100 && Localization.getByName(app(), key) == null; i++)
            Thread.sleep(50);
    }

    /** Starts the backend and the app from Splash; returns the first screen of type want. */
    public <T extends Activity> T startApp(Class<T> want) throws Exception {
        // The backend and permissions come before Splash, which starts the app's flow; the follow
        // is bounded at 20 s and returns null if want never shows.
        startBackend();
        grantPermissions();
        launch(Splash.class);
        return follow(want, 20000);
    }

    /** Has the backend answer from a copy of stubs/data/app6274.json with each pair of texts replaced. */
    public static void useData(String... replace) throws Exception {
        useLaunchers(null, replace);
    }

    /** As useData, with the event's launcher rows cut to those with the given titles (all when null). */
    public static void useLaunchers(List<String> titles, String... replace) throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/data/app6274.json")), StandardCharsets.UTF_8);
        // Pairs apply in order, each to the result of the one before, and every occurrence is
        // replaced.
        for (int i = 0; i < replace.length; i += 2)
            data = data.replace(replace[i], replace[i + 1]);
        if (titles != null) {
            StringBuilder kept = new StringBuilder();
            for (String line : data.split("\n", -1)) {
                // A launcher row is taken to be a line with "moduletypeid" followed later by
                // "title"; lines without that pattern are always kept.
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"moduletypeid\".*\"title\": \"([^\"]*)\"").matcher(line);
                if (!m.find() || titles.contains(m.group(1)))
                    kept.append(line).append('\n');
            }
            // Dropping rows can leave a comma before "]", as in "{...},\n]"; this removes the
            // comma and keeps the whitespace.
            data = kept.toString().replaceAll(",(\\s*)]", "$1]");
        }
        File file = File.createTempFile("app6274-", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
        // The edited copy goes to a temporary file deleted when the JVM exits; stop clears this
        // property again.
        System.setProperty("backend.data", file.getPath());
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) throws Exception {
        // The class comes from the intent's component, so an intent without one cannot be launched
        // here.
        Class<T> clazz = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start and resume and makes the activity visible.
        ActivityController<T> c = Robolectric.buildActivity(clazz, intent).setup();
        controllers.add(c);
        screens.add(c.get());
        return c.get();
    }

    public <T extends Activity> T launch(Class<T> clazz) throws Exception {
        return launch(new Intent(app(), clazz));
    }

    /** Idles the main looper, runs started services and launches started activities until one of type want shows, or the time is up. */
    public <T extends Activity> T follow(Class<T> want, long millis) throws Exception {
        // A wall-clock deadline, so background threads get real time to finish.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            // Started services are run before any activity, one per pass, each followed by another
            // idle.
            Intent service = shadowOf(app()).getNextStartedService();
            if (service != null) {
                runService(service);
                continue;
            }
            Intent next = shadowOf(app()).getNextStartedActivity();
            // When the application has no started activity, each screen is asked in turn, newest
            // first.
            for (int i = screens.size() - 1; next == null && i >= 0; i--)
                next = shadowOf(screens.get(i)).getNextStartedActivity();
            // Intents without a component, such as implicit ones, are taken off the queue and
            // dropped.
            if (next != null && next.getComponent() != null) {
                Activity a = launch(next);
                // Activities of other types are launched and kept too, so every screen up to want
                // is recorded.
                if (want.isInstance(a))
                    return want.cast(a);
                continue;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) throws Exception {
        ComponentName cn = intent.getComponent();
        Class<? extends Service> clazz = (Class<? extends Service>) Class.forName(cn.getClassName());
        // The service is created and given one start command with start id 1; it is not destroyed
        // afterwards.
        Robolectric.buildService(clazz, intent).create().startCommand(0, 1);
    }

    /** Runs the main looper for a while, letting worker threads post back. */
    public void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            // The sleep lets worker threads run and post to the main looper; the final idle runs
            // whatever came in last.
            Thread.sleep(50);
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible TextViews on the activity's screen. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A hidden view hides its whole subtree; views are visited depth-first, so texts come in
        // view-tree order.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Draws the activity's window to target/screens/<name>.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        return shot(activity.getWindow().getDecorView(), name);
    }

    public static File shot(View decor, String name) throws Exception {
        // A view not yet laid out has width or height 0, and Bitmap.createBitmap throws on 0, so
        // the bitmap is at least 1 by 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The output root is the app.buildDir property, or target when it is unset.
        File out = new File(System.getProperty("app.buildDir", "target"), "screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, and the first match wins; only the match's own visibility is tested.
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE)
            return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void relayout(View root) {
        idle();
        // Measures and lays out at the current size and position, so views for a newly selected
        // page or list row exist before the next search.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }

    public static View withText(View root, String text) {
        // Compares the whole text exactly and ignores visibility.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Clicks the nearest view holding a click listener, from the view with that text upwards; a list is scrolled to it first. */
    public static void tap(View root, String text) {
        View v = withText(root, text);
        android.support.v4.view.ViewPager pager = v == null ? find(root, android.support.v4.view.ViewPager.class) : null;
        // Only when the text is not found directly is each page of the first ViewPager selected in
        // turn; after that, rows of the first list are selected one by one.
        for (int p = 0; v == null && pager != null && p < pager.getAdapter().getCount(); p++) {
            pager.setCurrentItem(p, false);
            relayout(root);
            v = withText(root, text);
        }
        AbsListView list = v == null ? find(root, AbsListView.class) : null;
        for (int i = 0; v == null && list != null && i < list.getCount(); i++) {
            list.setSelection(i);
            relayout(root);
            v = withText(root, text);
        }
        // If no view was found, v is null and this throws NullPointerException; otherwise it
        // climbs from the text view to the first ancestor with a listener, such as a list row.
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
        // Runs whatever the click posted to the main looper.
        idle();
    }

    /** Shows the scanner view (views.zxing.ZXingScannerView) a camera frame that holds code as a QR code. */
    public static void scan(View scanner, String code) throws Exception {
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 640, 480);
        // 640 × 480 × 3 / 2 = 460800 bytes, the NV21 preview size: a luminance plane of 307200
        // bytes, black for a set module and white otherwise, followed by chroma bytes left at 0.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 640; x++)
                frame[y * 640 + x] = (byte) (qr.get(x, y) ? 0 : 255);
        // The scanner's private camera field is read by reflection, and the frame goes to its
        // preview callback as a camera's would.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        shadowOf(camera).invokePreviewCallback(frame);
        idle();
    }

    /** A tablet's drawer launcher with only the module of that title, showing it. */
    public BaseActivity drawerWith(String title) throws Exception {
        // With the data cut to one launcher row, startApp follows the start until the first
        // BaseActivity.
        useLaunchers(java.util.Arrays.asList(title));
        BaseActivity drawer = startApp(BaseActivity.class);
        idleFor(300);
        return drawer;
    }

    /** Logs in as a user does: through the login dialog of the launcher's protected Check-in cell (the screen it opens is dropped). */
    public void login(Activity launcher, String login, String password) throws Exception {
        tap(launcher.getWindow().getDecorView(), "Check-in");
        // The newest dialog Robolectric has seen, which the tap on Check-in is expected to have
        // opened.
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) d.findViewById(com.melvovio.globalequityorganization5855.R.id.login)).setText(login);
        ((android.widget.EditText) d.findViewById(com.melvovio.globalequityorganization5855.R.id.password)).setText(password);
        d.findViewById(com.melvovio.globalequityorganization5855.R.id.ok).performClick();
        // Gives the login request time to answer; the screen the cell then starts is taken from
        // the queue, so a later follow does not launch it.
        idleFor(1500);
        shadowOf(launcher).getNextStartedActivity();
    }
}
