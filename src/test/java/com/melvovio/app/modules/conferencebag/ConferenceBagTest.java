package com.melvovio.app.modules.conferencebag;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.ListView;

import com.melvovio.app.Host;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.database.DB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConferenceBagTest {
    @Rule
    public final Host host = new Host();

    /** A bag row as HaveMatchFragment stores it is sent with its e-mail; deleting it in the bag list takes it off the server and the device. */
    @Test
    public void syncsAnAddedAttendeeAndADeletedOne() throws Exception {
        BaseLauncher launcher = host.startApp(BaseLauncher.class);
        launcher.getSharedPreferences("melvovio" + App.id, 0).edit().putString("email", "ann@example.org").commit();
        DB.getQueryFromDb("INSERT INTO personal(id, appid, eventid, venueid, email, table_value, tableid, extra, type, deleted, synced) "
                + "VALUES('p1', '6274', '1001', '', 'ann@example.org', 'attendees', '601', '', 'confbag', '0', '0')");
        Internet.synchConferencebag(launcher, null);
        FavoritesV2Test.await(() -> DB.getSize("personal", "synced", "1") == 1);
        FavoritesV2Test.await(() -> "Conference bag synced successfully!".equals(ShadowToast.getTextOfLatestToast()));

        List<Object> items = new ArrayList<Object>(Arrays.asList(new TCListObject("601", "Ann Smith", "GEO", null, null)));
        FavoritesListFragment bag = FavoritesListFragment.newInstance(new TCListObject.TCListObjectAdapter(launcher, items),
                FavoritesListFragment.Type.Attendee, FavoritesListFragment.BagType.Confbag);
        launcher.getSupportFragmentManager().beginTransaction().add(android.R.id.content, bag).commitNow();
        ListView list = bag.getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(0, list.getCount());
        FavoritesV2Test.await(() -> DB.getSize("personal") == 0);
        assertEquals(Arrays.asList("addToPersonalProgrammeWithConfId", "deleteFromPersonalProgrammeWithConfId"),
                bagRequests(host.backend.requests()));
    }

    private static List<String> bagRequests(List<String> requests) {
        List<String> out = new ArrayList<String>();
        for (String r : requests)
            if (r.contains("PersonalProgramme"))
                out.add(r);
        return out;
    }
}
