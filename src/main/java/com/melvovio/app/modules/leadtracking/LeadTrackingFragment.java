/*
 * Lists the scanned leads of an event from the local DB: either the current user's own leads or,
 * in all-leads mode, everyone's, optionally grouped by scanner under separator rows. A lead with a
 * matching registrant row is shown from that registrant's fields; otherwise it is shown from its
 * raw scanned code, which may be a vCard or a mailto address. onResume rebuilds the list, and
 * onActivityCreated forces login, wires the scan and email buttons and syncs the user's own leads.
 * Sync completion refreshes every tab through the parent LeadTabsFragment, so this fragment must
 * be hosted there.
 */
package com.melvovio.app.modules.leadtracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.conferencebag.util.EmailDialog;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.leadtracking.util.LeadRequest;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.SearchBar;
import com.melvovio.globalequityorganization5855.R;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.FormattedName;
import ezvcard.property.Organization;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class LeadTrackingFragment extends BaseListFragment {
    /**
     * Request code compared in onActivityResult; results for any other request code go through the
     * login/RESTART handling.
     */
    private final int SCAN = 650;
    private final int MENU = 649;
    private final int TOGGLE_VIEW_TYPE = 648;
    private String eventid;
    private TCListObject.TCListObjectAdapter adapter;
    private ProgressDialog dialog;
    private boolean allLeads;

    /**
     * Both values are set on fields rather than in the arguments bundle; onActivityCreated falls
     * back to the "eventid" argument only when the eventid field is null.
     */
    public static LeadTrackingFragment newInstance(String eventid, boolean allLeads) {
        LeadTrackingFragment l = new LeadTrackingFragment();
        l.eventid = eventid;
        l.allLeads = allLeads;
        return l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AdHelper.showAds(this, AdHelper.buildPath("91", "list", null));
        if(v==null){
            v=inflater.inflate(R.layout.fragment_lead_tracking, container,false);
        } else{
            retained=true;
            ((ViewGroup)v.getParent()).removeView(v);
        }
        Localization.setText(v, R.id.no_items, "leadtracking_label_no_items", R.string.no_items);
        return v;
    }

    /**
     * Returns the full name only when both firstname and name exist, otherwise the username. For
     * example, firstname "Ann" and name "Lee" give "Ann Lee".
     */
    private String getScannerName(TCObject scanner) {
        return scanner.has("firstname") && scanner.has("name") ?
                scanner.get("firstname") + " " + scanner.get("name") :
                scanner.get("username", "");
    }

    /**
     * Builds the list rows from one of three queries, adds separator rows when grouping by
     * scanner, and binds the result to a TCListObjectAdapter.
     */
    private void setupList() {
        final Context context = getContext();
        String userid = UserModule.getUserId(getContext());
        List<TCObject> leads;

        if (allLeads) {
            if (sortByTime) {
                leads = DB.getQueryFromDb("SELECT *, leads.guid AS guid, leads.scannedcode FROM leads LEFT JOIN registrant ON leads.scannedregistrantid == registrant.id WHERE leads.deleted == '0' ORDER BY DATETIME(timestampcreated) DESC");
            } else {
                // Orders by scanner names, then userid, then newest first, so each scanner's leads
                // are contiguous; the separator check below relies on this.
                leads = DB.getQueryFromDb("SELECT leads.*, registrant.*, leads.guid AS guid, leads.scannedcode FROM leads LEFT JOIN registrant ON leads.scannedregistrantid == registrant.id LEFT JOIN scanner ON leads.userid = scanner.id WHERE leads.deleted == '0' ORDER BY scanner.firstname, scanner.name, scanner.username, leads.userid, DATETIME(timestampcreated) DESC");
            }
        } else {
            // Own-leads mode keeps only rows whose userid is the logged-in user's id, newest
            // first.
            leads = DB.getQueryFromDb("SELECT *, leads.guid AS guid, leads.scannedcode FROM leads LEFT JOIN registrant ON leads.scannedregistrantid == registrant.id WHERE leads.deleted = '0' AND leads.userid = '" + userid + "' ORDER BY DATETIME(timestampcreated) DESC");
        }
        List<Object> items = new ArrayList<>();
        String search, name, function, sub1, sub2, image, scannedcode, scannedAt;
        TCObject scanner;
        String previousScanningUser = "";
        // Stored timestamps are parsed as GMT in "yyyy-MM-dd HH:mm:ss" form and then turned into
        // relative "time ago" text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        for (TCObject lead : leads) {
            // The scanner row matching the lead's userid supplies the search text and the "scanned
            // by" label.
            scanner = DB.getFirstObject("scanner", "userid", lead.get("userid", ""));
            search = lead.get("scannedcode") + " " + scanner.get("username") + " " + scanner.get("firstname") + " " +
                    scanner.get("name");

            // When grouped by scanner, insert a separator row for each new scanning user
            if ((allLeads && !sortByTime) && !lead.get("userid", "").equals(previousScanningUser)) {
                function = "";
                name = getScannerName(scanner);

                // previousScanningUser starts as "", so the first lead gets a separator unless its
                // userid is empty. For example, userids A, A, B produce: separator A, lead, lead,
                // separator B, lead. The separator reuses the lead's guid, but clicks on
                // separators are ignored.
                TCListObject tlo = new TCListObject(lead.get("guid"), name, function, null,
                        null, scanner.get("imageurl"));
                tlo.showAsSeparator();
                items.add(tlo);
                previousScanningUser = lead.get("userid", "");
            }

            scannedAt = "";
            try {
                // If the timestamp cannot be parsed, scannedAt stays empty and the row is still
                // added.
                scannedAt = Dateparser.getTimeAgo(sdf.parse(lead.get("timestampcreated")).getTime(), getActivity());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // A firstname field comes from the joined registrant row, so this lead is shown from
            // registrant data; continue skips the raw-code handling below.
            if (lead.has("firstname")) {
                search += " "+lead.get("firstname") +" "+lead.get("name") +" "+lead.get("company") +" "+lead.get("function");

                if (allLeads) {
                    name = lead.get("firstname") + " " + lead.get("name");
                    if(lead.has("company")) {
                        // Company and the "scanned by" label are joined with a "<br>" separator in
                        // the second subtitle.
                        sub2 = lead.get("company") + "<br>" + StringUtil.getScannedBy(context, getScannerName(scanner));
                    } else {
                        sub2 = StringUtil.getScannedBy(context, getScannerName(scanner));
                    }
                    items.add(new TCListObject(lead.get("guid"), name, lead.get("function"), sub2, scannedAt, lead.get("imageurl", "")).setSearch(search));
                } else {
                    items.add(new TCListObject(lead.get("guid"), lead.get("firstname")+" "+lead.get("name"), lead.get("function"), lead.get("company"), scannedAt, lead.get("imageurl", "")).setSearch(search));
                }
                continue;
            }

            // Raw-code path. A lead with a null or empty scannedcode adds no row at all.
            scannedcode=lead.get("scannedcode");

            sub1=null;
            sub2=null;
            image=" ";

            if(scannedcode!=null&&!scannedcode.equals("")){

                // When an extra value is present, it replaces the scanned code as the displayed
                // text and as the input for the vCard check.
                if(lead.has("extra"))
                    scannedcode=lead.get("extra");

                // The whole code is lowercased, not only the prefix. For example, "MAILTO:Ann@X"
                // becomes "ann@x".
                if(scannedcode.toLowerCase().startsWith("mailto:"))
                    scannedcode=scannedcode.toLowerCase().replace("mailto:", "");

                // For a vCard, the formatted name becomes the title, the first organization value
                // becomes sub1 and the first title becomes sub2; image is cleared to "" instead of
                // " ".
                if(scannedcode.startsWith("BEGIN:VCARD")){
                    VCard vcard=Ezvcard.parse(scannedcode).first();

                    Organization org=vcard.getOrganization();
                    if(org!=null){
                        if(org.getValues().size()>0)
                            sub1=org.getValues().get(0);
                        else
                            sub1=null;
                    }

                    FormattedName formattedName=vcard.getFormattedName();
                    if(formattedName!=null)
                        scannedcode=formattedName.getValue();

                    image="";
                    if(vcard.getTitles().size()>0)
                        sub2=vcard.getTitles().get(0).getValue();
                }

                // In all-leads mode "scanned by" is added to sub2. For example, title "CEO" gives
                // "CEO<br>" followed by the label, and a missing title gives the label alone. The
                // "null" text check covers a string that literally reads null.
                if (allLeads) {
                    if(sub2 != null && !sub2.isEmpty()) {
                        sub2 = sub2 +"<br>";
                        sub2 +=  StringUtil.getScannedBy(context, getScannerName(scanner));
                    }
                    if (sub2 == null || sub2.equals("null")) {
                        sub2 = StringUtil.getScannedBy(context, getScannerName(scanner));
                    }

                    items.add(new TCListObject(lead.get("guid"), scannedcode, sub1, sub2, scannedAt, image).setSearch(search));
                } else {
                    items.add(new TCListObject(lead.get("guid"), scannedcode, sub1, sub2, scannedAt, image).setSearch(search));
                }
            }
        }
        // The adapter and labels are set only while the fragment has a context, because setupList
        // can also run from another tab's sync callback.
        Context c = getContext();
        if (c != null) {
            adapter=new TCListObject.TCListObjectAdapter(getActivity(), items, R.drawable.icon_file);
            adapter.setLayout(R.layout.cell_tcobject_with_right_text);
            setListAdapter(adapter);
            // The no_content view is visible only when the adapter has no rows, separators
            // included.
            getView().findViewById(R.id.no_content).setVisibility(adapter.getCount()==0?View.VISIBLE:View.GONE);

            UI.setText(R.id.leadtracking_label_explain_scan_code, Localization.getStringByName(c, "leadtracking_label_explain_scan_code"), v);
            UI.setText(R.id.leadtracking_label_explain_email_leads, Localization.getStringByName(c, "leadtracking_label_explain_email_leads"), v);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateMenuItem();
        setupList();
    }

    private MenuItem menuitem;
    private void updateMenuItem(){
        if(menuitem==null||DB.getSize("leads", "synced", "0")!=0);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Object o=l.getItemAtPosition(position);
        // The exact class comparison means subclasses of TCListObject do not respond to clicks.
        if(o.getClass()==TCListObject.class){
            TCListObject tlo=(TCListObject)o;
            if (!tlo.isShownAsSeparator()) {
                TCObject lead=DB.getFirstObject("leads", "guid", tlo.getId());

                if(lead.has("scannedregistrantid")&&!lead.get("scannedregistrantid").equals("0")&&DB.getSize("registrant", "id", lead.get("scannedregistrantid"))>0){

                    Intent intent=new Intent();
                    intent.putExtra("id", lead.get("scannedregistrantid"));
                    Navigation.open(getActivity(), intent, Navigation.REGISTRANT_DETAIL,Localization.getStringByName(getActivity(), "registrant_title_detail", R.string.detail));
                } else if(lead.get("scannedcode","").startsWith("BEGIN:VCARD")){
                    String scannedcode=lead.get("scannedcode");

                    Intent intent=new Intent();
                    intent.putExtra("vcard", scannedcode);
                    Navigation.open(getActivity(), intent, Navigation.LEAD_VCARD,Localization.getStringByName(getActivity(), "attendee_title_detail", R.string.detail));
                } else{

                    Intent intent=new Intent();
                    intent.putExtra("description", lead.get("scannedcode"));
                    Navigation.open(getActivity(), intent, Navigation.GENERAL_DETAIL, Localization.getStringByName(getActivity(), "lead_title_detail", R.string.detail));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be called so that onCreateOptionsMenu below is invoked for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        SearchBar search = new SearchBar(this);
        search.onCreateOptionsMenu(menu, inflater);

        if (allLeads) {
            MenuItem item_group=menu.add(0, TOGGLE_VIEW_TYPE, 0,Localization.getStringByName(getActivity(), "leadtracking_action_sort_by_scanner"));
            item_group.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            item_group.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_sessionfilter,LO.getLo("navigationColor")));
        }

        updateMenuItem();
    }

    /**
     * true means newest-first order; false groups rows by scanner. This field is used only when
     * allLeads is set.
     */
    private boolean sortByTime = true;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (MENU==item.getItemId()) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(Localization.getStringByName(getActivity(), "leadtracking_alert_message_not_synced",
                            R.string.not_synced))
                    .setPositiveButton(Localization.getStringByName(getActivity(), "leadtracking_alert_button_sync_now",
                            R.string.sync_now), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogint, int which) {
                            // The progress dialog shown here is dismissed by syncListener when the
                            // sync completes.
                            LeadRequest.sync(getActivity(), syncListener, LeadRequest.FROM_LEAD_SCREEN);
                            dialog.show();
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
        } else if (item.getItemId() == TOGGLE_VIEW_TYPE) {
            // The title is set before the flag flips, so it always names the other mode. While
            // sorted by time, the title reads "sort by scanner"; after a tap the rows are grouped
            // and the title reads "sort by time".
            if (sortByTime) {
                item.setTitle(Localization.getStringByName(getContext(),"leadtracking_action_sort_by_time"));
            } else {
                item.setTitle(Localization.getStringByName(getContext(),"leadtracking_action_sort_by_scanner"));
            }
            sortByTime = !sortByTime;
            setupList();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * When no e-mail address is stored, an EmailDialog is shown and its onFinish calls mail again,
     * so the second pass can send. In that branch the local dialog shadows the progress-dialog
     * field; the else branch shows the field, which sendListener later dismisses.
     */
    private void mail() {
        String email = EmailDialog.getEmail(getActivity());
        if (email.equals("")) {
            EmailDialog dialog = new EmailDialog(getActivity(), new EmailDialog.EmailDialogListener() {
                @Override
                public void onFinish() {
                    mail();
                }
            }, "general_alert_label_need_email_leadcapture");
            dialog.show();
        }else {
            dialog.show();
            LeadRequest.sendLeads(getActivity(), sendListener, email);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(!UserModule.isLoggedIn(getActivity())){
            Intent intent = new Intent(getActivity(), Login.class);
            intent.putExtra("homebutton", true);
            intent.putExtra("restart", true);
            startActivityForResult(intent, 0);
        }
        Bundle arguments=getArguments();
        // When eventid was not set by newInstance, the arguments bundle must be present.
        if(eventid==null)
            eventid=arguments.getString("eventid");

        // One-time setup: it runs only for a freshly inflated view, not for a reused one.
        if(!retained){
            dialog=new ProgressDialog(getActivity());
            dialog.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_loading", R.string.loading));
            dialog.setCancelable(false);

            UI.tidyUpImageButton(this, R.id.add_button, R.drawable.icon_qr, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent();
                    intent.putExtra("eventid", eventid);
                    Navigation.open(getActivity(), intent, Navigation.LEAD_SCAN, "Scan");
                }
            });
            UI.tidyUpImageButton(this, R.id.email_button, R.drawable.icon_email, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mail();
                }
            });

            // Only the own-leads tab syncs on creation, so with both tabs a sync runs once; its
            // listener then refreshes every tab.
            if (!allLeads) {
                LeadRequest.sync(getActivity(), syncListener, LeadRequest.FROM_LEAD_SCREEN);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode!=SCAN){
            if (resultCode == BaseLauncher.RESTART) {
                if (data == null) {
                    Bundle arguments = getArguments();
                    final Activity activity = getActivity();
                    if (activity != null) {
                        final Intent result = new Intent();
                        result.putExtra("eventid", eventid);
                        if (arguments != null) {
                            result.putExtra("linktomodule",
                                    "/launcherId:" + getArguments().getString("launcherid"));
                        }
                        activity.setResult(BaseLauncher.RESTART, result);
                        activity.finish();
                    }
                }
            } else if (!UserModule.isLoggedIn(getActivity())) {
                getActivity().finish();
            }
        }
    }

    /**
     * Dismisses the progress dialog, shows a toast while any lead still has synced "0", and then
     * refreshes all tabs. The cast requires the parent to be a LeadTabsFragment.
     */
    private LeadRequest.LeadRequestListener syncListener = new LeadRequest.LeadRequestListener() {
        @Override
        public void onComplete(String scannedcode) {
            if(dialog!=null&&dialog.isShowing()){
                dialog.dismiss();
            }
            if(!isAdded())
                return;

            if(DB.getSize("leads", "synced", "0") != 0){
                Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "leadtracking_alert_message_not_synced", R.string.not_synced), Toast.LENGTH_SHORT).show();
            }

            LeadTabsFragment parent = (LeadTabsFragment) getParentFragment();
            parent.triggerOnResumeForAllTabs();
        }
    };

    /**
     * Handles the send-leads response: a JSON "status" equal to the string "200" shows the success
     * alert, and any other status or a parse error shows the failure alert.
     */
    private LeadRequest.LeadRequestListener sendListener = new LeadRequest.LeadRequestListener() {
        @Override
        public void onComplete(String response) {
            if(dialog!=null&&dialog.isShowing()){
                dialog.dismiss();
            }

            try {
                JSONObject myjson = new JSONObject(response);
                if (myjson.getString("status").equals("200")) {
                    succes();
                } else {
                    fail();
                }
            } catch (Exception e) {
                e.printStackTrace();
                fail();
            }
        }

        private void succes() {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage(Localization.getStringByName(getActivity(), "leadtracking_alert_message_email_has_been_sent",
                    R.string.e_mail));
            alert.setPositiveButton(getString(android.R.string.ok), null);
            alert.show();
        }

        private void fail() {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_something_wrong",
                    R.string.somethingwrong));
            alert.setPositiveButton(getString(android.R.string.ok), null);
            alert.show();
        }
    };
}
