/*
 * Wraps one record as a map of string keys to string values, filled from the current row of a
 * database cursor or from a JSON object. Readers then go through has, get and getSpanned, which
 * treat a missing key, an empty string and the literal text "null" as absent. get renders stored
 * HTML to plain text, and getSpanned keeps the styled form. equals compares records by their id
 * value only.
 */
package com.melvovio.app.utils;

import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class TCObject {

    public HashMap<String, String> vars = new HashMap<String, String>();

    public TCObject() {
    }

    /**
     * Reads every column of the row the cursor is on as text, so the cursor must already be moved
     * to a valid row.
     */
    public TCObject(Cursor c) {
        for (String key : c.getColumnNames()) {
            vars.put(key, c.getString(c.getColumnIndex(key)));
        }
    }

    /**
     * Picks a display text in the order name, label, title, and falls back to the whole map's
     * text.
     */
    public String toString() {
        if (vars.containsKey("name"))
            return vars.get("name");
        else if (vars.containsKey("label"))
            return vars.get("label");
        else if (vars.containsKey("title"))
            return vars.get("title");
        return vars.toString();
    }

    @SuppressWarnings("unchecked")
    public TCObject(JSONObject jo) {
        try {
            Iterator<String> keys = jo.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A failing key is skipped without stopping the loop; JSON nulls are stored as the
                // text "null", which has() reports as absent.
                try {
                    if (jo.get(key).toString() != null)
                        vars.put(key, jo.get(key).toString());
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    public boolean has(String key) {
        return vars.containsKey(key) ? (vars.get(key) == null ? false : (vars.get(key).equals("") ? false : (vars.get(key).equals("null") ? false : true))) : false;
    }

    public String get(String key) {
        if (key == null)
            return null;
        try {
            if (!vars.containsKey(key))
                return null;
            String value = vars.get(key);

            // Newlines become <br/> so that HTML parsing keeps them as line breaks; "a\nb" turns
            // into "a<br/>b" and comes back as two lines.
            if (value != null)
                value = value.replace("\n", "<br/>").replace("\u009d", "");
            else
                return null;
            if (value == null)
                return null;
            else if (value.equalsIgnoreCase(""))
                return null;
            return Html.fromHtml(value, null, new HtmlTagHandler()).toString();
        } catch (Exception e) {
        }
        // Any exception during parsing also yields null rather than propagating.
        return null;
    }

    public int getInt(String key) {
        // Gives 0 when the key is absent, but non-numeric text still throws NumberFormatException.
        return has(key) ? Integer.parseInt(vars.get(key)) : 0;
    }

    public String get(String key, boolean html) {
        // With html false the raw stored value is returned, skipping the newline and HTML
        // handling.
        return key != null && vars.containsKey(key) ? html ? get(key) : vars.get(key) : null;
    }

    public String get(String key, String def) {
        return get(key) != null ? get(key) : def;
    }

    public Spanned getSpanned(String key) {
        if (vars.get(key) == null)
            return null;
        String value = vars.get(key);
        value = value.replace("\n", "<br/>").replace("\u009d", "");
        // Unlike the two-argument overload, this one passes the text through
        // Converter.unicodeToString and parses without the custom tag handler.
        return Html.fromHtml(Converter.unicodeToString(value));
    }

    public Spanned getSpanned(String key, String def) {
        // The default is wrapped as is, without HTML parsing.
        if (vars.get(key) == null)
            return new SpannedString(def);
        String value = vars.get(key);
        value = value.replace("\n", "<br/>").replace("\u009d", "");
        return Html.fromHtml(value, null, new HtmlTagHandler());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TCObject) {
            TCObject obj = (TCObject) o;
            // Records lacking an id are never equal, not even to themselves.
            if (obj.has("id") && has("id"))
                return obj.get("id").equals(get("id"));
        }
        return false;
    }

    public HtmlObject getHtmlObject(String key) {
        return new HtmlObject(key);
    }

    /**
     * All three forms are taken once when the object is built, so later changes to vars are not
     * reflected; get here resolves to the outer record's get.
     */
    class HtmlObject {
        private String plainText, text;
        private Spanned spanned;

        public HtmlObject(String key) {
            plainText = vars.get(key);
            spanned = TCObject.this.getSpanned(key);
            text = get(key);
        }

        public String getPlainText() {
            return plainText;
        }

        public Spanned getSpanned() {
            return spanned;
        }

        public String getText() {
            return text;
        }
    }
}
