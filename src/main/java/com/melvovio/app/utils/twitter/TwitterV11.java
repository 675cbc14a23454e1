/*
 * Turns stored Twitter OAuth access tokens into a ready twitter4j client for a login listener.
 * login reads the token pair from the private TwitterPref preferences; if either is missing it
 * shows TwitterDialog or reports an error, otherwise it builds a client from the app's consumer
 * credentials and the stored pair.
 */
package com.melvovio.app.utils.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterV11 {

    private Context context;
    private SharedPreferences sharedPreferences;
    private TwitterDialog.OnLoginListener listener;

    /**
     * Instantiates a new twitter helper for V1.1.
     * 
     * @param context
     * @param listener
     */
    public TwitterV11(Context context, TwitterDialog.OnLoginListener listener) {
        this.context = context;
        this.listener = listener;
        sharedPreferences = context.getSharedPreferences("TwitterPref", Context.MODE_PRIVATE);        
    }

    /**
     * Log into twitter with the 1.1 API.
     * 
     * @param showLoginWebview
     */
    public void login(boolean showLoginWebview) {

        String oauthAccessToken = sharedPreferences.getString("oauth_token", "");
        String oAuthAccessTokenSecret = sharedPreferences.getString("oauth_token_secret", "");

        // Both token and secret must be non-empty; the empty default means the value was never
        // stored.
        if (oAuthAccessTokenSecret.equals("") || oauthAccessToken.equals("")) {
            if (showLoginWebview) {
                TwitterDialog dlg = new TwitterDialog(context, listener);
                dlg.show();
            } else {
                listener.onError();
            }
        } else {
			// Build a client from the stored access token
			ConfigurationBuilder confbuilder = new ConfigurationBuilder();
			// No network call is made here; the client is built from the stored values alone.
			Configuration conf = confbuilder
					.setOAuthConsumerKey(TwitterConst.CONSUMER_KEY)
					.setOAuthConsumerSecret(TwitterConst.CONSUMER_SECRET)
					.setOAuthAccessToken(oauthAccessToken)
					.setOAuthAccessTokenSecret(oAuthAccessTokenSecret).build();
            TwitterFactory fact = new TwitterFactory(conf);
            Twitter twitter = fact.getInstance();
            
            // A null listener gets no callback on success.
            if(listener != null) {
            	listener.onLogin(twitter);
            }
        }
    }

}
