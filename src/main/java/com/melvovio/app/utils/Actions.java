package com.melvovio.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;

import com.melvovio.app.BaseFragment;

import java.util.ArrayList;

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

    /** Opens url in the app's web view screen. */
    public static void openWebview(Fragment fr, String url) {
        Intent intent = new Intent();
        intent.putExtra("url", url);
        Navigation.open(fr.getActivity(), intent, Navigation.WEBVIEW, null);
    }

    /**
     * Calls number. Without the CALL_PHONE permission it asks for it, and the fragment places the
     * call once it is granted (BaseFragment.onRequestPermissionsResult).
     */
    public static void doCall(Activity act, String number, BaseFragment fr) {
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            act.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
        } else {
            fr.requestedPermissions.add(new BaseFragment.RequestPermissionObject(BaseFragment.RequestPermissionObject.CALL_PHONE, "tel:" + number));
            ActivityCompat.requestPermissions(act, new String[] { Manifest.permission.CALL_PHONE }, BaseFragment.RequestPermissionObject.CALL_PHONE);
        }
    }

    /** Writes a mail to address in the mail app. */
    public static void doMail(Activity act, String address) {
        act.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
    }

    /** Writes a mail to "to" with the styled body and the attachments, through the app the user picks. */
    public static void doMail(Fragment fr, String to, Spanned body, ArrayList<Uri> attachments) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        fr.startActivity(Intent.createChooser(intent, null));
    }

    /** Shows address in the maps app. */
    public static void doNavigate(Activity act, String address) {
        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
    }

    /** Opens the contacts app's new-contact form filled with the given details. */
    public static void addToContacts(Activity act, String name, String phone, String email, String address) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
        act.startActivity(intent);
    }

    /** Shares text (the url-encoded rest of a "tweet:" link) through the app the user picks, e.g. Twitter. */
    public static void tweet(Activity act, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, Uri.decode(text));
        act.startActivity(Intent.createChooser(intent, null));
    }
}
