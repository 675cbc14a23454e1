package com.melvovio.app.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;

/** A detail-screen row: an optional icon on the left and a text (made by UI.addCell). */
public class Cell extends TextView {

    public Cell(Context context) {
        super(context);
        int pad = Converter.convertDpToPixel(12, context);
        setPadding(pad, pad, pad, pad);
        setCompoundDrawablePadding(pad);
        setMinHeight(Converter.convertDpToPixel(48, context));
        setGravity(Gravity.CENTER_VERTICAL);
        setTextColor(LO.getLo("textcolor"));
    }
}
