/*
 * This activity hosts one content fragment in contentbox1, chosen by Navigation from the launching
 * intent when it carries a "clazz" extra. On each resume it also places an ad fragment in R.id.ads
 * unless ads are shown only in the drawer. It relays back presses, activity results and permission
 * results to the content fragment. It also passes results between fragments on the back stack:
 * setFragmentResult stores a pending code and intent, and onBackStackChanged delivers them on a
 * pop, under the requestCode it recorded from the fragment that was on top.
 */
package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.WindowManager;

import com.melvovio.app.modules.launcher.AdFragment;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Navigation;
import com.melvovio.globalequityorganization5855.R;

public class BaseActivity extends TCActivity implements FragmentManager.OnBackStackChangedListener {

    private int count;
    /**
     * This holds the "requestCode" argument of the content fragment most recently seen by
     * onBackStackChanged. It is used when delivering a pending fragment result.
     */
    private int requestCode;
    protected AdFragment adFragment;
    /**
     * resultCode together with data is the pending result from setFragmentResult. They are reset
     * to -1 and null once delivered.
     */
    private int resultCode;
    private Intent data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The "adjustResize" extra makes the window resize when the soft keyboard opens. It is
        // applied before the layout is set.
        if (getIntent().hasExtra("adjustResize"))
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        // The ad fragment is only created here; it is attached to the layout in onResume.
        if (adFragment == null || adFragment.isHidden() || adFragment.isDetached()) {
            Log.v("FRD_ADS","newInstance from BaseActivity");
            adFragment = AdFragment.newInstance();
        }

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // The content fragment is placed only when the intent names one and the layout has the
        // contentbox1 container.
        if (getIntent().hasExtra("clazz")) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null) {
                FragmentTransaction ft = fm.beginTransaction();
                if (ft != null && findViewById(R.id.contentbox1) != null)
                    ft.replace(R.id.contentbox1, Navigation.getFragment(this, getIntent())).commit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getIntent().hasExtra("clazz")) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null) {
                FragmentTransaction ft = fm.beginTransaction();
                // The existing ad fragment is reused on each resume unless it is hidden or
                // detached, in which case a new one replaces it.
                if (ft != null && !AdHelper.showAdsInDrawerOnly()) {
                    Log.v("FRD_ADS","newInstance from BaseActivity onResume: " + getClass().getName());
                    if (adFragment == null || adFragment.isHidden() || adFragment.isDetached()) {
                        adFragment = AdFragment.newInstance();
                    }
                    ft.replace(R.id.ads, adFragment).commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The content fragment handles the back press first. If it returns true, the press is
        // consumed and the activity stays.
        Fragment fr = getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        if (fr instanceof BaseFragment && ((BaseFragment) fr).onBackPressed())
            return;

        super.onBackPressed();
    }

    /**
     * Besides setting the activity result for whoever started this activity, this stores the
     * result for onBackStackChanged. The fragment beneath then receives it when the current one is
     * popped.
     */
    public void setFragmentResult(int resultCode, Intent data) {
        setResult(resultCode, data);
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The content fragment sees every result first. Results 245 and 415 are then passed to
        // this activity's caller with the same data and the activity finishes, so they travel up
        // through a chain of these activities; a 415 that the fragment already answered keeps its answer.
        BaseFragment fr = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        fr.onActivityResult(requestCode, resultCode, data);
        if (resultCode == BaseLauncher.LOGOUT) {
            setResult(BaseLauncher.LOGOUT, data);
            finish();
        } else if (resultCode == BaseLauncher.RESTART && !isFinishing()) {
            setResult(BaseLauncher.RESTART, data);
            finish();
        }
    }

    @Override
    public void onBackStackChanged() {
        // On a push, the new top fragment's requestCode is remembered. On a pop, any pending
        // result is delivered to the fragment now showing, the pending state is cleared, and that
        // fragment's requestCode is taken. The content fragment must be a BaseFragment with
        // arguments.
        BaseFragment fr = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        int currentcount = getSupportFragmentManager().getBackStackEntryCount();
        if (currentcount > count) {
            requestCode = fr.getArguments().getInt("requestCode");
        } else {
            if (resultCode != -1 || data != null)
                fr.onActivityResult(requestCode, resultCode, data);
            resultCode = -1;
            data = null;
            requestCode = fr.getArguments().getInt("requestCode");
        }
        count = currentcount;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The content fragment resolves its own queued permission request, such as opening a PDF
        // or placing a call.
        BaseFragment fr = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        fr.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public AdFragment getAdFragment() {
        return adFragment;
    }
}
