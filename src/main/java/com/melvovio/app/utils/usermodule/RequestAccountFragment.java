/*
 * A form for requesting an account, with five required fields whose first field (dealer) is picked
 * from a list instead of typed. Focusing the dealer field opens a context menu of places read from
 * the database; choosing one stores its id in placeId, fills the field, and moves focus and the
 * keyboard to the name field. The send button checks that all five fields are filled. The inflated
 * view is kept in v across onCreateView calls, and the retained flag stops the fields and
 * listeners from being wired twice.
 */
package com.melvovio.app.utils.usermodule;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import java.util.List;

public class RequestAccountFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener {

    private EditText dealer, name, email, phone, license;
    /**
     * Holds the chosen place's numeric id as a string; it stays null until a menu item is picked.
     */
    private String placeId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused view must be detached from its old parent first, because a view with a parent
        // cannot be added to another container.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_request_account, container, false);
        } else {
            retained = true;
            ViewGroup vg = (ViewGroup) v.getParent();
            vg.removeView(v);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On a retained view the field references and listeners from the first pass are still set,
        // so they are not looked up again.
        if (!retained) {
            dealer = (EditText) getView().findViewById(R.id.dealer);
            name = (EditText) getView().findViewById(R.id.name);
            email = (EditText) getView().findViewById(R.id.email);
            phone = (EditText) getView().findViewById(R.id.phone);
            license = (EditText) getView().findViewById(R.id.license);
            TextView btnSend = (TextView) getView().findViewById(R.id.btn_send);
            // TYPE_NULL keeps the soft keyboard from editing the field, so it can only be filled
            // from the menu.
            dealer.setInputType(InputType.TYPE_NULL);
            dealer.setOnFocusChangeListener(this);
            btnSend.setTextColor(LO.getLo("textcolorButtons"));
            btnSend.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
            btnSend.setOnClickListener(this);
        }
    }

    private boolean isValid() {
        if (dealer.getText().length() == 0 || name.getText().length() == 0 || email.getText().length() == 0 || phone.getText().length() == 0 || license.getText().length() == 0) {
            return false;
        }
        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The menu is registered only while opening it, so focus opens it but a long press on the
        // field afterwards does not.
        if (hasFocus) {
            registerForContextMenu(v);
            getActivity().openContextMenu(v);
            unregisterForContextMenu(v);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Places are listed by title, ignoring case.
        List<TCObject> places = DB.getListFromDb("places", "title COLLATE NOCASE");
        for (TCObject place : places) {
            // Each place id becomes the menu item id; a place id such as "42" gives item id 42,
            // and parseInt throws if an id is not an integer.
            menu.add(Menu.NONE, Integer.parseInt(place.get("id")), Menu.NONE,
                    place.get("title"));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Turns the item id back into text, so item 42 stores "42".
        placeId = "" + item.getItemId();
        dealer.setText(item.getTitle());
        name.requestFocus();
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED brings up the keyboard for the name field right after the choice, since
        // focus moves there without a tap.
        inputMethodManager.toggleSoftInputFromWindow(
                name.getApplicationWindowToken(),
                InputMethodManager.SHOW_FORCED, 0
        );
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // A field counts as filled when it has at least one character, so spaces alone pass the
        // check.
        if (!isValid()) {
            Toast.makeText(getActivity(), R.string.complete_form, Toast.LENGTH_SHORT).show();
        }
    }
}
