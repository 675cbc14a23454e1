/*
 * Adds to root one tappable cell per table that the given item links to, labelled with that
 * table's module title and link count. add groups the item's linkedobject rows by destination
 * table. For each table it builds a query that lists the linked rows in columns id, text, sub1,
 * sub2 and img, and stores it in an Intent that Navigation.open receives when the cell is tapped.
 * getTitle supplies each label from table launchers.
 */
package com.melvovio.app.utils;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.v4.app.Fragment;
import android.view.View;

import com.melvovio.app.utils.database.DB;

import java.util.List;

/**
 * The items linked to one item (table linkedobject): one cell per linked table, with the title of that
 * table's module and the number of items, that opens the linked items (Navigation.LINKED_ITEMS).
 */
public class LinkedObjects {

    public static void add(final Fragment fr, View root, String table, String id) {
        // Shared FROM/WHERE tail of the subquery below; table and id are escaped as SQL literals
        // because this text is spliced into a query run later, not bound as arguments.
        String links = "FROM linkedobject WHERE originaltable == " + DatabaseUtils.sqlEscapeString(table)
                + " AND originitemid == " + DatabaseUtils.sqlEscapeString(String.valueOf(id));
        // One result row per destination table with its link count; e.g. three linked sessions and
        // one linked attendee give two cells, ending "(3)" and "(1)".
        Cursor c = DB.getDatabase().rawQuery("SELECT destinationtable, COUNT(*) AS count FROM linkedobject"
                + " WHERE originaltable == ? AND originitemid == ? GROUP BY destinationtable", new String[] { table, id });
        while (c.moveToNext()) {
            TCObject link = new TCObject(c);
            final String dest = link.get("destinationtable");
            // Attendees keep first name and name in separate columns, so their display text joins
            // the two with a space.
            String text = dest.equals("attendees") ? "firstname || ' ' || name" : "name";
            final Intent intent = new Intent();
            // Ids come out prefixed with the table, as "<table>:<id>". sub1 and sub2 are empty,
            // and the extras below name these result columns for the list screen.
            intent.putExtra("query", "SELECT '" + dest + ":' || id AS id, " + text + " AS text, '' AS sub1, '' AS sub2, imageurl AS img FROM "
                    + dest + " WHERE id IN (SELECT destinationitemid " + links + " AND destinationtable == '" + dest + "') ORDER BY text");
            intent.putExtra("text", "text");
            intent.putExtra("sub1", "sub1");
            intent.putExtra("sub2", "sub2");
            intent.putExtra("image", "img");
            final String title = getTitle(dest);
            UI.addCell(root, title + " (" + link.get("count") + ")", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigation.open(fr.getActivity(), intent, Navigation.LINKED_ITEMS, title);
                }
            }, null).setBackgroundDrawable(UI.getBackground());
        }
        c.close();
    }

    /** The title of the module that lists the table, or the table's name. */
    private static String getTitle(String table) {
        List<TCObject> launchers = DB.getListFromDb("launchers", "module", table);
        // Uses the first launcher whose module is the table, and that row's title; with no
        // launcher or no title, the table name itself.
        return launchers.isEmpty() ? table : launchers.get(0).get("title", table);
    }
}
