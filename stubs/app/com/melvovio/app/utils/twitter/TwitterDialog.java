/*
 * Stand-in for the Twitter sign-in dialog (an OAuth sign-in service, which is not rebuilt): no sign-in page
 * can be reached, so showing it reports an error to the listener and no account is signed in.
 */
package com.melvovio.app.utils.twitter;

import android.content.Context;

import twitter4j.Twitter;

public class TwitterDialog {

    public interface OnLoginListener {
        void onLogin(Twitter twitter);

        void onError();
    }

    private final OnLoginListener listener;

    public TwitterDialog(Context context, OnLoginListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (listener != null)
            listener.onError();
    }
}
