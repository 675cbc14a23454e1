/*
 * Builds a section-header TextView padded 4dp top and bottom and 12dp at the sides, with text and
 * background colours from LO.getLo under two separator keys and the font set by UI.setFont.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.widget.TextView;

import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.UI;

/** A section-header row in the separator colours. */
public class Separator extends TextView {

    public Separator(Context context, String text) {
        super(context);
        int pad = Converter.convertDpToPixel(4, context);
        setPadding(pad * 3, pad, pad * 3, pad);
        setText(text);
        setTextColor(LO.getLo("separatorTextColor"));
        setBackgroundColor(LO.getLo("seperatorBackgroundColor"));
        UI.setFont(this);
    }
}
