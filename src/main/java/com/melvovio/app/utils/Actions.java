package com.melvovio.app.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class Actions {

    /** Opens the PDF at url in a PDF viewer, or in the browser when there is none. */
    public static void openPDF(Activity act, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "application/pdf");
        try {
            act.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openBrowser(act, url);
        }
    }

    /** Opens url in the browser; a url without scheme gets "http://". */
    public static void openBrowser(Activity act, String url) {
        if (!url.contains("://"))
            url = "http://" + url;
        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
