/*
 * Base for form screens that puts a Save item in the options menu. When it is tapped, the
 * subclass's save() runs first and then Navigation closes the screen, so save() has to finish its
 * work synchronously.
 */
package com.melvovio.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.globalequityorganization5855.R;

/** A form screen with a Save action: save() stores what the user entered, then the screen closes. */
public abstract class BaseSaveFragment extends BaseFragment {

    /**
     * The item id that onOptionsItemSelected matches to recognise the Save item.
     */
    private final int SAVE = 4711;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, Android never calls onCreateOptionsMenu for the fragment, so the Save item
        // would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The label comes from Localization by name. The flags keep the item in the action bar at
        // all times and show its text next to any icon.
        menu.add(0, SAVE, 0, Localization.getStringByName(getActivity(), "general_action_save", R.string.save_edit)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == SAVE) {
            save();
            Navigation.finish(this);
        }
        // super's result is returned for every item, including Save after it has been handled.
        return super.onOptionsItemSelected(item);
    }

    protected abstract void save();
}
