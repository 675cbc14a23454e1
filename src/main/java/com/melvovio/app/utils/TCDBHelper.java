package com.melvovio.app.utils;

import com.melvovio.app.utils.database.DB;

import java.util.ArrayList;

/** Turns the rows of a query into list rows (TCListObject), the columns named by a TCListHelperObject. */
public class TCDBHelper {

    /**
     * Column names of a query: the row id is column "id"; text, sub1, sub2 and img name the columns
     * of the row's texts and image (img null = no image). A row whose premium column is set is a
     * premium row, and the extra column (e.g. "childcount") becomes the row's extra as
     * "childcount:&lt;value&gt;". The boolean and String arguments are kept as the callers pass them;
     * they don't change the rows.
     */
    public static class TCListHelperObject {
        final String text, sub1, sub2, premium, img, extra;

        public TCListHelperObject(String text, String sub1, String sub2, String img, boolean b) {
            this(text, sub1, sub2, null, img, b, null);
        }

        public TCListHelperObject(String text, String sub1, String sub2, String premium, String img, boolean b, String s) {
            this(text, sub1, sub2, premium, img, b, s, null);
        }

        public TCListHelperObject(String text, String sub1, String sub2, String premium, String img, boolean b, String s, String extra) {
            this.text = text;
            this.sub1 = sub1;
            this.sub2 = sub2;
            this.premium = premium;
            this.img = img;
            this.extra = extra;
        }
    }

    /** The rows of sql in query order; an empty sql gives no rows. */
    public static ArrayList<Object> getTCListFromDb(String sql, TCListHelperObject map, boolean b) {
        ArrayList<Object> list = new ArrayList<Object>();
        if (sql == null || sql.isEmpty())
            return list;
        for (TCObject row : DB.getQueryFromDb(sql)) {
            TCListObject tlo = new TCListObject(row.get("id"), row.get(map.text), row.get(map.sub1), row.get(map.sub2),
                    map.img == null ? null : row.get(map.img, ""), map.premium != null && row.has(map.premium));
            if (map.extra != null)
                tlo.extra = map.extra + ":" + row.get(map.extra, "0");
            list.add(tlo);
        }
        return list;
    }
}
