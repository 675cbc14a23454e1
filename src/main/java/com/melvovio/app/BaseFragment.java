/*
 * This is the base for content fragments. On view creation it paints a white background and reads
 * the title, the up-button flag and a logging path from its arguments. It then prepares a
 * non-cancelable loading dialog and, unless marked as a child, configures the action bar title or
 * title image. Each resume logs the screen to TCAnalytics, and each start applies the app font to
 * the view tree. setResult routes through the host BaseActivity. requestedPermissions queues
 * actions that wait on a permission grant, keyed by request code.
 */
package com.melvovio.app;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.globalequityorganization5855.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BaseFragment extends Fragment {

    public static String KEY_TITLE = "title";
    public static String KEY_SHOW_HOME_AS_UP = "showHomeAsUp";

    private boolean isChildFragment;
    private String path;

    public ArrayList<RequestPermissionObject> requestedPermissions = new ArrayList<>();

    /**
     * This pairs a permission request code with a string payload. For PDF the payload is handed to
     * Actions.openPDF; for CALL_PHONE it is parsed as the URI for an ACTION_CALL intent.
     */
    public static class RequestPermissionObject {

        public final static int PDF = 80;
        public final static int CALL_PHONE = 81;

        private int requestCode;
        private String extra;

        /**
         * An entry made with this constructor has an empty extra, and onRequestPermissionsResult
         * takes no action for it.
         */
        public RequestPermissionObject(int requestCode) {
            this(requestCode, "");
        }

        public RequestPermissionObject(int requestCode, String extra) {
            this.extra = extra;
            this.requestCode = requestCode;
        }


        public int getRequestCode() {
            return requestCode;
        }

        public String getExtra() {
            return extra;
        }
    }

    public final int REQUEST_PERMISSIONS_PDF = 80;

    /**
     * This marks the fragment so that onViewCreated leaves the action bar alone. It must be called
     * before the view is created; BaseTabbedFragment calls it on each tab.
     */
    public void markAsChildFragment() {
        isChildFragment = true;
    }

    /**
     * This root view can survive view recreation so that subclasses such as BaseTabbedFragment can
     * reuse it.
     */
    protected View v;
    public ProgressDialog loading;
    /* Set when an existing view is reused instead of inflating a new one */
    protected boolean retained;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(Color.WHITE);

        Bundle bundle = getArguments();
        String title = "";
        boolean showHomeAsUp = true;
        path = "";
        // Without arguments, title stays "" rather than null, so the action bar shows an empty
        // text title, and path stays "", so resumes are logged under "". If arguments exist but
        // lack "loggingpath", path becomes null and no logging happens.
        if (bundle != null) {
            title = bundle.getString(KEY_TITLE);
            showHomeAsUp = bundle.getBoolean(KEY_SHOW_HOME_AS_UP, true);
            path = bundle.getString("loggingpath");
        }

        loading = new ProgressDialog(getActivity());
        loading.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_loading", R.string.loading));
        loading.setCancelable(false);

        if (!isChildFragment) {

            ActionBar ab = ((TCActivity) getActivity()).getSupportActionBar();

            // The app name from the database is used when there is neither a title argument nor a
            // title image.
            if (title == null && LO.getLoDrawable(getActivity(), "navbarTitleImage") == null)
                title = DB.getFirstObject("app").get("name");

            // The navbar background is set first so every branch has it; the title-image branch
            // replaces it with a composed banner.
            ab.setBackgroundDrawable(new BitmapDrawable(getResources(), LO.getNavbarBackground(getActivity())));

            if (title != null) {
                ab.setBackgroundDrawable(new BitmapDrawable(getResources(), LO.getNavbarBackground(getActivity())));
                ab.setDisplayShowTitleEnabled(true);
                ab.setTitle(title);
            } else {
                // This branch is reached when title is still null, which means either a title
                // image exists or the database gave no app name.
                boolean hasTitleImage = LO.getLoDrawable(getActivity(), "navbarTitleImage") != null && ((BitmapDrawable) LO.getLoDrawable(getActivity(), "navbarTitleImage")).getBitmap() != null;
                if (hasTitleImage) {
                    Bitmap bg = LO.getNavbarBackground(getActivity());

                    //get height of the actionbar
                    int height = 0;
                    TypedValue tv = new TypedValue();
                    if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                        height = TypedValue.complexToDimensionPixelSize(tv.data, getActivity().getResources().getDisplayMetrics());

                    if (height == 0)
                        height = Converter.convertDpToPixel(48, getActivity());

                    // get width of the display
                    int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                    Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(result);

                    // Draw the navbar in the background
                    Bitmap newBg = Bitmap.createScaledBitmap(bg, width, height, true);
                    canvas.drawBitmap(newBg, 0f, 0f, null);

                    // Draw the image
                    Bitmap logo = ((BitmapDrawable) LO.getLoDrawable(getActivity(), "navbarTitleImage")).getBitmap();

                    // The logo is scaled to the bar height with its aspect ratio kept. A 200x50
                    // logo in a 112px bar becomes 448px wide and is drawn at x = (width - 448) /
                    // 2.
                    int logoWidth = (int) (logo.getWidth() * ((double) height / (double) logo.getHeight()));
                    Bitmap scaled = Bitmap.createScaledBitmap(logo, logoWidth, height, true);
                    canvas.drawBitmap(scaled, (canvas.getWidth() - scaled.getWidth()) / 2, 0, null);
                    ab.setBackgroundDrawable(new BitmapDrawable(getResources(), result));
                    ab.setDisplayShowTitleEnabled(false);
                } else {
                    ab.setTitle(DB.getFirstObject("app").get("name"));
                }
            }
            // Unless the "showHomeAsUp" argument is false, the up arrow is shown by default.
            ab.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }


    /**
     * Subclasses return true to consume a back press that BaseActivity forwards to them.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button goes through the activity's back handling, so it reaches this
            // fragment's onBackPressed first.
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public String getTitle() {
        // This requires arguments to be set. It reads the same "title" key as KEY_TITLE.
        return getArguments().getString("title");
    }


    @Override
    public void onResume() {
        super.onResume();
        // Logging is skipped when the fragment is detached or was given no logging path. It is
        // tagged with the current Event id.
        if (path != null && getActivity() != null) {
            TCAnalytics.log(getActivity(), path, "", Event.getInstance().getId());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        View v = getView();
        if (v != null && v instanceof ViewGroup) {
            UI.setFont((ViewGroup) getView());
        }
    }

    /**
     * The host must be a BaseActivity. The fragment beneath receives the result when this one is
     * popped from the back stack.
     */
    public void setResult(int resultCode, Intent data) {
        ((BaseActivity) getActivity()).setFragmentResult(resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. Every queued entry with a matching code is
        // removed, and the last one's extra wins; for example, two queued PDF requests are both
        // cleared and only the second PDF opens.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //Permission granted
            String extra = "";
            Iterator<RequestPermissionObject> i = requestedPermissions.iterator();
            while(i.hasNext()) {
                RequestPermissionObject rpo = i.next();
                if (rpo.getRequestCode() == requestCode) {
                    extra = rpo.getExtra();
                    i.remove();
                }
            }

            if (!extra.isEmpty()) {
                if (requestCode == RequestPermissionObject.PDF) {
                    Actions.openPDF(getActivity(), extra);
                } else if (requestCode == RequestPermissionObject.CALL_PHONE && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)) {
                    getActivity().startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(extra)));
                }
            }

        }
    }

    /**
     * Any message sent here dismisses the loading dialog if it is showing, which lets background
     * work close it. Returning false leaves the message marked as not handled.
     */
    public Handler closeLoadingHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (loading != null && loading.isShowing()) {
                loading.dismiss();
            }
            return false;
        }
    });
}
