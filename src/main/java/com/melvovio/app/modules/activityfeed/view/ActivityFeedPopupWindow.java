/*
 * Shows a small popup with share, like and reply actions for a single activity-feed item. The
 * constructor inflates and styles the three buttons and measures the content at a fixed 160dp
 * width, so the popup can report its height before it is shown. setTCObject supplies the item that
 * the click handlers read, and it must be called before any button is tapped. Each tap first
 * checks the login state and opens the login screen instead of running the action if nobody is
 * logged in.
 */
package com.melvovio.app.modules.activityfeed.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.modules.activityfeed.util.ActivityFeedRequest;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.globalequityorganization5855.R;

public class ActivityFeedPopupWindow extends PopupWindow implements View.OnClickListener {

    private FragmentActivity act;
    private View v;
    private ActivityFeedView afv;
    private TextView like, reply;
    private ProgressDialog dialog;
    private TCObject tco;

    public ActivityFeedPopupWindow(FragmentActivity act, ActivityFeedView afv) {
        super(act);
        this.act = act;
        this.afv = afv;

        v = LayoutInflater.from(act).inflate(R.layout.view_activity_feed_popup, null);

        // The same 160dp value is used in the width measure spec below, so the measured height
        // matches the width the popup is actually given.
        setWidth(Converter.convertDpToPixel(160, act));

        TextView share = (TextView) v.findViewById(R.id.share);
        like = (TextView) v.findViewById(R.id.like);
        reply = (TextView) v.findViewById(R.id.reply);

        // One drawable object with a single repeated colour is set on all three buttons, so they
        // share one rounded background.
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.BL_TR,
                new int[]{LO.getLo("seperatorBackgroundColor"), LO.getLo("seperatorBackgroundColor")});
        bg.setCornerRadius(Converter.convertDpToPixel(6, act));

        share.setTextColor(LO.getLo("separatorTextColor"));
        share.setBackgroundDrawable(bg);
        share.setOnClickListener(this);

        like.setTextColor(LO.getLo("separatorTextColor"));
        like.setBackgroundDrawable(bg);
        like.setOnClickListener(this);

        reply.setTextColor(LO.getLo("separatorTextColor"));
        reply.setBackgroundDrawable(bg);
        reply.setOnClickListener(this);

        // With UNSPECIFIED the size argument is ignored, so the height is whatever the content
        // needs at exactly 160dp width.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(Converter.convertDpToPixel(160, act),
                View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);

        v.measure(widthMeasureSpec, heightMeasureSpec);

        setContentView(v);
    }

    /**
     * A null item is stored but leaves the button visibility and like label unchanged from the
     * previous item.
     */
    public void setTCObject(TCObject tco) {
        this.tco = tco;

        if (tco == null)
            return;

        // An item that carries a parentpostid is itself a reply, so the reply button is hidden for
        // it.
        if (tco.has("parentpostid"))
            reply.setVisibility(View.GONE);
        else
            reply.setVisibility(View.VISIBLE);

        // A missing "liked" value defaults to "0" and shows Like; "1" shows Unlike.
        like.setText(tco.get("liked", "0").equals("1")
                ? R.string.Unlike : R.string.Like);
    }

    /**
     * Returns the height measured in the constructor, not a value set through setHeight.
     */
    @Override
    public int getHeight() {
        return v.getMeasuredHeight();
    }

    private void doLogin() {
        Intent intent = new Intent(act, Login.class);
        intent.putExtra("homebutton", true);
        intent.putExtra("restart", true);
        // The "restart" and "homebutton" extras are read by the login screen; the request code 0
        // is not checked here.
        act.startActivityForResult(intent, 0);
    }

    @Override
    public void onClick(View v) {
        if (!UserModule.isLoggedIn(act))
            doLogin();
        else {
            switch (v.getId()) {
                case R.id.share:
                    share();
                    break;
                case R.id.like:
                    like();
                    break;
                case R.id.reply:
                    reply();
                    break;
            }
        }
    }

    private void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.putExtra(Intent.EXTRA_TEXT, tco.get("text"));
        act.startActivity(intent);
        dismiss();
    }

    private void like() {
        dialog = new ProgressDialog(act);
        dialog.setMessage(act.getString(R.string.loading));
        // Not cancelable, so the user waits until one of the request callbacks dismisses it.
        dialog.setCancelable(false);
        dialog.show();

        ActivityFeedRequest.like(act, new ActivityFeedRequest.ActivityFeedListener() {
                    @Override
                    public void onSucces() {
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                        // Reloads the feed view so the new like state and label are shown.
                        afv.onResume();
                    }

                    @Override
                    public void onFail() {
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                        Toast.makeText(act, act.getString(R.string.somethingwrong), Toast.LENGTH_SHORT).show();
                    }
                }, tco.get("eventid"), tco.get("postid"),
                !tco.get("liked", "0").equals("1"));
    }

    private void reply() {
        Intent intent = new Intent();
        intent.putExtra("eventid", tco.get("eventid"));
        // The current post's id becomes the parent id, so the detail screen opens in reply mode
        // for this post.
        intent.putExtra("parentpostid", tco.get("postid"));
        Navigation.open(act, intent, Navigation.ACTIVITY_DETAIL, act.getString(R.string.detail));
        dismiss();
    }
}
