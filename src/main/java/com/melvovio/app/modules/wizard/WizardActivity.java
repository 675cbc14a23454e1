package com.melvovio.app.modules.wizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AppLauncherUtil;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

/**
 * The first-run wizard: the web page of the wizard launcher (module type 76), shown before the
 * event's launcher while pref "first" is set. OK or back (at the page's first entry) ends it.
 */
public class WizardActivity extends BaseActivity {

    private static final int DONE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity places the screen named by "clazz"
        DB.openDataBase(this);
        TCObject wizard = DB.getFirstObject("launchers", "moduletypeid", "76");
        getIntent().putExtra("clazz", Navigation.WEBVIEW);
        getIntent().putExtra("url", LauncherUtil.handleUrl(this, wizard, false));
        getIntent().putExtra("launcherid", wizard.get("id"));
        getIntent().putExtra("title", wizard.get("title"));
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, DONE, 0, android.R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == DONE) {
            done();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment fr = getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        if (!(fr instanceof BaseFragment && ((BaseFragment) fr).onBackPressed()))
            done();
    }

    /** Marks the wizard as seen and opens the event's launcher in its place. */
    private void done() {
        // the up button reaches here twice (TCActivity and BaseFragment both press back)
        if (isFinishing())
            return;
        getSharedPreferences("first", MODE_PRIVATE).edit().putBoolean("first", false).commit();
        AppLauncherUtil.openEvent(this, getIntent(), getIntent().getStringExtra("eventid"));
    }
}
