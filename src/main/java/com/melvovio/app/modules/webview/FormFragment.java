/*
 * Builds a multi-page form inside a scroll view from form, screen and field rows in the local
 * database, and stores the answers as a formsubmission row. Pages are stacked in one vertical
 * layout, and each new page is inserted at index 0. Child 0 is therefore always the active page,
 * and the child count is the number of pages shown. Navigation either follows a flow, where a
 * field option names the next screen, or walks the screens in order_value order. The button on
 * each page checks that page, then adds the next page or saves every field's JSON and closes the
 * activity.
 */
package com.melvovio.app.modules.webview;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.formbuilder.FormView;
import com.melvovio.app.utils.formbuilder.PictureField;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormFragment extends BaseFragment {

    private LayoutInflater inflater;
    private LinearLayout parent;
    private TCObject form;
    /**
     * barcode comes from the arguments; when it is present, a skip menu item is shown.
     */
    private String barcode, launcherid, formid;
    /**
     * True when a field option on the form's first screen points to a next screen other than '0';
     * this chooses flow navigation over order-based navigation.
     */
    private boolean hasFlow;

    /**
     * Set during submit and read later by the confirmation dialog's listeners, so it lives in a
     * field rather than a local variable.
     */
    private boolean isDataCaptureForm;

    /**
     * Menu item id: Menu.FIRST is 1, so this is 1 << 6 = 64.
     */
    private int SKIP = Menu.FIRST << 6;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only launcherid is written here; onActivityCreated reads its values from the arguments,
        // not from this bundle.
        outState.putString("launcherid", launcherid);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ad path is "/" plus the launcher id, or just "/" when it is null. On first creation
        // launcherid is still null here, because it is assigned in onActivityCreated.
        AdHelper.showAds(this, "/" + (launcherid == null ? "" : launcherid));

        // The view is built once and reused. On re-creation it is detached from its old parent so
        // it can be returned again, and retained records that its pages already exist.
        if (v == null) {
            v = new android.widget.ScrollView(getActivity());

            parent = new LinearLayout(getActivity());
            parent.setOrientation(LinearLayout.VERTICAL);
            int padding = Converter.convertDpToPixel(10, getActivity());
            parent.setPadding(padding, padding, padding, padding);

            ((ViewGroup) v).addView(parent);
        } else {
            ((ViewGroup) v.getParent()).removeView(v);
            retained = true;
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A reused view keeps its pages, so loading the form from the database again is skipped.
        if (retained)
            return;

        Bundle extras = getArguments();
        launcherid = extras.getString("launcherid");
        formid = extras.getString("formid");
        barcode = extras.getString("barcode");

        if (barcode != null)
            setHasOptionsMenu(true);

        inflater = LayoutInflater.from(getActivity());

        // launcherid takes precedence over formid when picking the form row.
        if (launcherid != null)
            form = DB.getFirstObject("forms", "launcherid", launcherid);
        else
            form = DB.getFirstObject("forms", "id", formid);

        // Matches rows where an option of a first-screen field names a next screen other than '0';
        // a single match switches the form to flow navigation.
        String sql = "SELECT * FROM forms" +
                " INNER JOIN formscreens ON forms.id == formscreens.formid" +
                " INNER JOIN formfields ON formscreens.id == formfields.formscreenid" +
                " INNER JOIN formfieldoptions ON formfields.id == formfieldoptions.formfieldid" +
                " WHERE formscreens.order_value == '0'" +
                " AND formfieldoptions.formflow_nextscreenid != '0'" +
                " AND forms.id == '" + form.get("id") + "'";

        hasFlow = DB.getQueryFromDb(sql).size() > 0;

        // The column argument carries the order_value condition, so this fetches the first screen
        // of this form.
        TCObject formscreen = DB
                .getFirstObject("formscreens",
                        "order_value == '0' AND formscreens.formid",
                        form.get("id"));

        // A first screen with visible "0" shows the closed layout instead of fields, so no button
        // or navigation is set up.
        if (formscreen.get("visible", "").equals("0")) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View view = layoutInflater.inflate(R.layout.layout_voting_closed, parent, false);
            parent.addView(view);
        } else {
            addPage(formscreen);
        }
    }

    private void addPage(TCObject formscreen) {
        if (formscreen == null)
            return;

        final View v = inflater.inflate(R.layout.form_screen, parent, false);
        ViewGroup screen = (ViewGroup) v.findViewById(R.id.screen);

        // Fields come by descending numeric order_value ("+0" forces numeric sorting), and each is
        // inserted at index 0. For example, orders 3, 2, 1 arrive in that sequence and end up
        // displayed as 1, 2, 3.
        List<TCObject> formfields = DB.getListFromDb("formfields",
                "formscreenid", formscreen.get("id"),
                "order_value +0 DESC");

        for (TCObject field : formfields) {
            View fv = FormView.getFormField(this, field, getArguments());
            // A field for which FormView returns null is left out.
            if (fv != null)
                screen.addView(fv, 0);
        }

        // Inserting at index 0 makes this the active page that the other methods read as child 0.
        parent.addView(v, 0);

        TextView view = (TextView) v.findViewById(R.id.submit);
        view.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
        view.setTextColor(LO.getLo("textcolorButtons"));

        // This runs after the page is added, so hasNextPage sees this page's fields in flow mode,
        // or the updated page count otherwise.
        if (!hasNextPage())
            view.setText(form
                    .get("submissionbuttonlabel", Localization.getStringByName(getActivity(), "form_action_submit")));
        else
            view.setText(Localization.getStringByName(getActivity(), "form_action_next", R.string.next));

        view.setOnClickListener(buttonClick);
    }

    private void submit() {
        JSONArray jsonArray = new JSONArray();

        // Fields from every stacked page are checked, not only the active one. Any incomplete
        // field aborts the whole submit with an alert before anything is saved.
        ArrayList<FormView> fields = getAllForms();
        for (FormView view : fields) {
            if (!view.isComplete()) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(
                                Localization.getStringByName(getActivity(), "form_alert_message_complete_form",
                                        R.string.complete_form))
                        .setPositiveButton(android.R.string.ok, null).show();
                return;
            }

            try {
                String json = view.getJSONString();
                // A field that returns null JSON adds nothing; one that fails to parse is printed
                // and skipped.
                if (json != null)
                    jsonArray.put(new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (FormView view : fields) {
            // Logging happens only once every field has passed the check.
            view.log();
        }

        String id;
        // The new id is one more than the highest numeric id, or "1" for an empty table. For
        // example, a highest id of "41" gives "42".
        if (DB.getSize("formsubmission") == 0) {
            id = "1";
        } else {
            TCObject last = DB.getFirstObject("formsubmission", "id +0 DESC");
            id = String.valueOf(Integer.valueOf(last.get("id")) + 1);
        }

        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("formid", form.get("id"));
        cv.put("json", jsonArray.toString());

        Bundle b = getArguments();
        String value = b.getString("barcode", "");

        // leadcode holds the barcode argument, or an empty string when there is none.
        cv.put("leadcode", value);

        DB.insert("formsubmission", cv);
        new SubmitFormThread(getActivity()).start();

        final String eventid = form.get("eventid");
        isDataCaptureForm = false;
        // When the event has a launcher with module type 99 and that launcher's form is this form,
        // a completion flag is saved in the preferences named "usermodule_" plus the event id.
        if (DB.getSize("launchers", "moduletypeid = \"99\" AND eventid", eventid) > 0) {
            TCObject dataCaptureLauncher = DB.getFirstObject("launchers", "moduletypeid = \"99\" AND eventid", eventid);
            TCObject dataCaptureForm = DB.getFirstObject("forms", "launcherid", dataCaptureLauncher.get("id"));
            if (form.get("id").equals(dataCaptureForm.get("id", ""))) {
                SharedPreferences pref = getActivity().getSharedPreferences("usermodule_" + eventid, 0);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("datacapturemodulecompleted", "1");
                // commit writes the flag synchronously before the flag is used below.
                editor.commit();
                isDataCaptureForm = true;
            }
        }

        String confirmationText = form.get("submissionconfirmationtext", "");
        // With no confirmation text the activity closes at once. Otherwise the OK button and
        // cancelling the dialog both reopen the event for a data-capture form and then finish.
        if (confirmationText.equals("")) {
            if (isDataCaptureForm) {
                LauncherUtil.openEvent(this, eventid);
            }
            getActivity().finish();
        } else {
            new AlertDialog.Builder(getActivity()).setMessage(confirmationText)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isDataCaptureForm) {
                                LauncherUtil.openEvent(FormFragment.this, eventid);
                            }
                            getActivity().finish();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (isDataCaptureForm) {
                                LauncherUtil.openEvent(FormFragment.this, eventid);
                            }
                            getActivity().finish();
                        }
                    }).show();
        }
    }

    private boolean hasNextPage() {
        if (hasFlow) {
            // In flow mode, the active page has a next page when any of its fields reports a next
            // page id.
            ViewGroup page = (ViewGroup) parent.getChildAt(0).findViewById(R.id.screen);
            int len = page.getChildCount();
            for (int i = 0; i < len; i++) {
                View child = page.getChildAt(i);
                if (child instanceof FormView) {
                    if (((FormView) child).hasNextPageId())
                        return true;
                }
            }
            return false;
        } else {
            String sql = "SELECT * FROM formscreens" +
                    " WHERE formscreens.formid == '" + form.get("id") + "'";
            // In order mode, pages shown are compared with the form's screen count. For example, 2
            // pages shown of 3 screens means a next page exists.
            if (parent.getChildCount() >= DB.getQueryFromDb(sql).size()) {
                return false;
            } else {
                return true;
            }
        }
    }

    private TCObject getNextPage() {
        if (hasFlow) {
            ViewGroup page = (ViewGroup) parent.getChildAt(0).findViewById(R.id.screen);
            int len = page.getChildCount();
            for (int i = 0; i < len; i++) {
                View child = page.getChildAt(i);
                if (child instanceof FormView) {
                    String next = ((FormView) child).getNextPageId();
                    // The first field whose next id is not "0" decides the next screen. Returning
                    // null leaves addPage doing nothing.
                    if (!next.equals("0"))
                        return DB.getFirstObject("formscreens", "id", next);
                }
            }
            return null;
        } else {
            List<TCObject> formscreens = DB.getListFromDb("formscreens",
                    "formid", form.get("id"), "order_value +0");

            // Screens are sorted by numeric order, and the number of pages shown is used as the
            // index. With 2 pages shown, index 2 is the third screen. This depends on hasNextPage
            // having returned true first.
            return formscreens.get(parent.getChildCount());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The skip item appears only when the fragment was opened with a barcode.
        if (barcode != null)
            menu.add(Menu.NONE, SKIP, Menu.NONE,
                    Localization.getStringByName(getActivity(), "leadtracking_action_skip"))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == SKIP) {
            // Skip closes the activity without saving a submission.
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {
        // Removes the active page while more than one page is shown. Returning false on the first
        // page leaves the back press to the host. Removed pages no longer count toward what submit
        // collects.
        if (parent.getChildCount() >= 2) {
            parent.removeViewAt(0);
            return true;
        }

        return false;
    }

    private View.OnClickListener buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the active page is checked here; the checking call also marks each of its
            // fields as required.
            if (!isCurrentPageValid()) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(
                                Localization.getStringByName(getActivity(), "form_alert_message_complete_form",
                                        R.string.complete_form))
                        .setPositiveButton(android.R.string.ok, null).show();
                return;
            }

            if (hasNextPage()) {
                addPage(getNextPage());
            } else {
                submit();
            }
        }
    };

    private ArrayList<FormView> getAllForms() {
        ArrayList<FormView> formviews = new ArrayList<>();

        int pageCount = parent.getChildCount();
        for (int i = 0; i < pageCount; i++) {
            ViewGroup page = (ViewGroup) parent.getChildAt(i);
            // Each page's first child is the screen group, and the fields are its direct children.
            page = (ViewGroup) page.getChildAt(0);
            int childCount = page.getChildCount();
            for (int j = 0; j < childCount; j++) {
                View child = page.getChildAt(j);
                if (child instanceof FormView)
                    formviews.add((FormView) child);
            }
        }

        return formviews;
    }

    private boolean isCurrentPageValid() {
        ArrayList<FormView> formviews = getAllFormOnActivePage();

        boolean complete = true;
        // The loop keeps going after an incomplete field, so setRequired is called on every field
        // of the page.
        for (FormView formview : formviews) {
            if (!formview.isComplete()) {
                complete = false;
            }
            formview.setRequired();
        }

        return complete;
    }

    private ArrayList<FormView> getAllFormOnActivePage() {
        ArrayList<FormView> formviews = new ArrayList<>();

        // Child 0 is the active page, because pages are inserted at index 0.
        ViewGroup page = (ViewGroup) parent.getChildAt(0);
        page = (ViewGroup) page.getChildAt(0);
        int len = page.getChildCount();
        for (int i = 0; i < len; i++) {
            View child = page.getChildAt(i);
            if (child instanceof FormView)
                formviews.add((FormView) child);
        }

        return formviews;
    }

    /** The camera or gallery result goes to the picture field that started it. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is dropped when no picture field is set.
        if (triggeringPermissionsPictureField != null)
            triggeringPermissionsPictureField.onActivityResult(requestCode, resultCode, data);
    }

    // Picture field that requested the camera or gallery permission
    public PictureField triggeringPermissionsPictureField = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull
    int[] grantResults) {
        // The superclass and the picture field are called only when a picture field is set. The
        // camera or gallery action then runs only if the first requested permission was granted.
        if (triggeringPermissionsPictureField != null) {
            super.onRequestPermissionsResult(requestCode,
                    permissions, grantResults);
            if (requestCode == PictureField.REQUEST_CAMERA) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    triggeringPermissionsPictureField.fireTakePictureIntent();
                }
            } else if (requestCode == PictureField.REQUEST_GALLERY) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    triggeringPermissionsPictureField.fireGalleryIntent();
                }
            }
        }
    }
}
