/*
 * Sets the app's locale from the language that User stores for an event. Callers need to call
 * updatelanguage before inflating views so the strings load in that language.
 */
package com.melvovio.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.melvovio.app.utils.User;

import java.util.Locale;

/** The app's Application; applies the user's language as the app locale. */
public class TCApplication extends Application {

    @SuppressWarnings("deprecation")
    public static void updatelanguage(Context context, String eventid) {
        // The code is split on '-' or '_': "de-AT" gives Locale("de", "AT") and "en" gives
        // Locale("en"); any further part, as in "zh_Hant_TW", is ignored.
        String[] lang = User.getLanguage(context, eventid).split("[-_]");
        Locale locale = lang.length > 1 ? new Locale(lang[0], lang[1]) : new Locale(lang[0]);
        Locale.setDefault(locale);
        // The application's Resources and the caller's can be separate objects, so both are
        // updated; otherwise screens using one of them would keep the old language.
        for (Resources res : new Resources[] { context.getApplicationContext().getResources(), context.getResources() }) {
            // The configuration is copied before the locale is set, so the existing Configuration
            // object is not changed in place.
            Configuration config = new Configuration(res.getConfiguration());
            config.locale = locale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }
}
