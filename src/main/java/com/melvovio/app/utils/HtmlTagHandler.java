package com.melvovio.app.utils;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.Stack;

/** Lays out the list tags that Html.fromHtml leaves to a TagHandler: bullets for ul, numbers for ol. */
public class HtmlTagHandler implements Html.TagHandler {
    // one entry per open list: 0 for ul, else the next number of the ol
    private final Stack<Integer> lists = new Stack<Integer>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            if (opening)
                lists.push(tag.equalsIgnoreCase("ol") ? 1 : 0);
            else if (!lists.isEmpty())
                lists.pop();
            newLine(output);
        } else if (tag.equalsIgnoreCase("li") && opening) {
            newLine(output);
            int number = lists.isEmpty() ? 0 : lists.peek();
            if (number > 0) {
                output.append(number + ". ");
                lists.set(lists.size() - 1, number + 1);
            } else {
                output.append("\u2022 ");
            }
        }
    }

    private static void newLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n')
            output.append("\n");
    }
}
