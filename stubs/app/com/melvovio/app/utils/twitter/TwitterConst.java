/*
 * Stand-in for the app's Twitter API registration (part of the Twitter sign-in service): the app's consumer
 * key and secret are not part of the code, and none are made up, so they are empty.
 */
package com.melvovio.app.utils.twitter;

public class TwitterConst {
    public static final String CONSUMER_KEY = "";
    public static final String CONSUMER_SECRET = "";
}
