package com.melvovio.app.modules.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.Splash;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.receiver.NewMessageActivity;
import com.melvovio.app.receiver.NewMessageReceiver;
import com.melvovio.app.utils.AlarmBroadcastReceiver;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The messages module (launcher row 2010): inbox with the launcher badge, message detail, a message arriving by push, a local notification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesTest {

    @Rule
    public final Host host = new Host();

    private Launcher loggedIn() throws Exception {
        Launcher launcher = host.startApp(Launcher.class);
        host.login(launcher, "demo", "demo123");
        return launcher;
    }

    /** Taps the launcher's Messages cell and lets the inbox sync. */
    private BaseActivity openInbox(Launcher launcher, String shot) throws Exception {
        Host.tap(launcher.getWindow().getDecorView(), "Messages");
        BaseActivity inbox = host.follow(BaseActivity.class, 5000);
        host.idleFor(1500);
        Host.screenshot(inbox, shot);
        return inbox;
    }

    /** The badge counts the unread messages; the inbox lists them with the meeting status; the detail marks one read. */
    @Test
    public void inboxFromTheLauncherWithBadgeAndDetail() throws Exception {
        loggedIn();
        host.launch(Splash.class); // the next start shows the synced messages on the badge
        Launcher launcher = host.follow(Launcher.class, 20000);
        host.idleFor(500);
        View cell = Host.withText(launcher.getWindow().getDecorView(), "Messages");
        while (cell.findViewById(R.id.number) == null)
            cell = (View) cell.getParent();
        assertEquals("2", ((TextView) cell.findViewById(R.id.number)).getText().toString());

        BaseActivity inbox = openInbox(launcher, "messages-inbox");
        ListView list = (ListView) inbox.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        List<String> texts = Host.texts(inbox);
        assertTrue(texts.contains("Meeting request (pending)"));
        assertTrue(texts.contains("Welcome"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        BaseActivity detail = host.follow(BaseActivity.class, 5000);
        Host.screenshot(detail, "messages-detail");
        assertTrue(Host.texts(detail).containsAll(java.util.Arrays.asList("Shall we meet at the partner stand?", "Partner stand B12", "pending")));
        assertEquals("1", DB.getFirstObject("messages", "id", "7002").get("read"));
    }

    private static MessageListFragment list(BaseActivity inbox) {
        return (MessageListFragment) inbox.getSupportFragmentManager().findFragmentById(R.id.contentbox1)
                .getChildFragmentManager().findFragmentById(R.id.messagelist);
    }

    /** A message without a title is listed with its text. */
    @Test
    public void messageWithoutATitleShowsItsText() throws Exception {
        Launcher launcher = loggedIn();
        ContentValues untitled = new ContentValues();
        untitled.put("id", "7003");
        untitled.put("userid", "501");
        untitled.put("description", "Lunch moved to 1 pm");
        untitled.put("timestampcreated", "2024-04-27 09:00:00");
        untitled.put("read", "1");
        untitled.put("deleted", "0");
        DB.insert("messages", untitled);
        assertTrue(Host.texts(openInbox(launcher, "messages-untitled")).contains("Lunch moved to 1 pm"));
    }

    /** The inbox list's view comes back after the list is detached (as from the back stack), with its rows. */
    @Test
    public void inboxListViewComesBack() throws Exception {
        MessageListFragment list = list(openInbox(loggedIn(), "messages-inbox-again"));
        list.getFragmentManager().beginTransaction().detach(list).commitNow();
        list.getFragmentManager().beginTransaction().attach(list).commitNow();
        assertEquals(2, list.getListView().getCount());
    }

    /** In the checkbox layout, a row view reused for another row shows that row's check, and the checked row stays picked. */
    @Test
    public void reusedCheckboxRowShowsItsOwnRow() throws Exception {
        MessageListFragment list = list(openInbox(loggedIn(), "messages-checkboxes"));
        list.updateList(R.layout.cell_tcobject_checkbox);
        ListView l = list.getListView();
        View row = l.getAdapter().getView(0, null, l);
        ((CheckBox) row.findViewById(R.id.checkbox)).setChecked(true);
        row = l.getAdapter().getView(1, row, l);
        assertFalse(((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
        assertEquals(java.util.Arrays.asList("messages:7002"), list.getIds());
    }

    /** A push about message 7002: GCMIntentService syncs and hands it to NewMessageReceiver; the popup's View opens the detail. */
    @Test
    public void pushedMessageShowsThePopupThenTheDetail() throws Exception {
        Launcher launcher = loggedIn();
        DB.getDatabase().delete("messages", null, null);
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("id", "7002");
        new GCMBroadcastReceiver().onReceive(launcher, push);
        host.follow(NewMessageActivity.class, 1000); // runs the push service
        // the system hands the service's broadcast to the manifest receiver
        for (Intent sent : shadowOf(Host.app()).getBroadcastIntents())
            if (sent.getComponent() != null && sent.getComponent().getClassName().equals(NewMessageReceiver.class.getName()))
                new NewMessageReceiver().onReceive(launcher, sent);
        host.follow(NewMessageActivity.class, 5000);
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        Host.shot(popup.getWindow().getDecorView(), "messages-push-popup");
        assertEquals("Shall we meet at the partner stand?", ((TextView) popup.findViewById(android.R.id.message)).getText().toString());

        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BaseActivity detail = host.follow(BaseActivity.class, 5000);
        assertTrue(Host.texts(detail).contains("Partner stand B12"));
    }

    /** A pushed text is stored in table push; the inbox lists it after the messages, and a tap shows it and marks it read. */
    @Test
    public void pushedTextShowsInTheInbox() throws Exception {
        Launcher launcher = loggedIn();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("message", "Doors open at nine");
        new GCMBroadcastReceiver().onReceive(launcher, push);
        host.follow(NewMessageActivity.class, 1000); // runs the push service
        BaseActivity inbox = openInbox(launcher, "messages-inbox-push");
        ListView list = (ListView) inbox.findViewById(android.R.id.list);
        assertEquals(3, list.getCount());
        list.performItemClick(null, 2, 2);
        assertTrue(Host.texts(host.follow(BaseActivity.class, 5000)).contains("Doors open at nine"));
        assertEquals("1", DB.getFirstObject("push", "message", "Doors open at nine").get("read"));
    }

    /** AlarmBroadcastReceiver posts the notification its intent describes, opening the intent it carries. */
    @Test
    public void alarmIntentShowsItsNotification() {
        Context app = Host.app();
        Intent alarm = new Intent(app, AlarmBroadcastReceiver.class);
        alarm.putExtra("package", app.getPackageName());
        alarm.putExtra("intent", new Intent(app, Splash.class));
        alarm.putExtra("title", "Keynote");
        alarm.putExtra("message", "Starts in 10 minutes");
        alarm.putExtra("icon", R.drawable.icon);
        alarm.putExtra("id", "42");
        new AlarmBroadcastReceiver().onReceive(app, alarm);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(42);
        assertEquals("Keynote", shadowOf(n).getContentTitle().toString());
        assertEquals("Starts in 10 minutes", shadowOf(n).getContentText().toString());
    }
}
