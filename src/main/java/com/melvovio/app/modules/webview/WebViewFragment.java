package com.melvovio.app.modules.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AdHelper;

/**
 * Shows the page of the "url" argument; links open in the same view and back goes through its
 * history. Ads follow the "adpath" argument, else the launcher's path as in FormFragment.
 */
public class WebViewFragment extends BaseFragment {

    private WebView web;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (v == null) {
            web = new WebView(getActivity());
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setDomStorageEnabled(true);
            web.setWebViewClient(new MyWebviewClient(getActivity(), this, getArguments().containsKey("formid")));
            web.loadUrl(getArguments().getString("url"));
            v = web;
        } else {
            retained = true;
            if (v.getParent() != null)
                ((ViewGroup) v.getParent()).removeView(v);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        AdHelper.showAds(this, args.containsKey("adpath") ? args.getString("adpath") : "/" + args.getString("launcherid", ""));
    }

    @Override
    public boolean onBackPressed() {
        if (web != null && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return false;
    }
}
