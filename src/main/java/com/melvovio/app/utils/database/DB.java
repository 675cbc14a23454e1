/*
 * Wraps one static SQLiteDatabase that openDataBase opens, so that call must come first: every
 * other method uses the field directly. Reads go through query, which builds the WHERE from match
 * and args. read then turns the cursor into TCObject rows and closes it, and first keeps only the
 * top row. Writes, counts and transactions pass straight to the database.
 */
package com.melvovio.app.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.TCObject;

import java.util.ArrayList;
import java.util.List;

/** The app's SQLite store; the schema comes from VersionHelper. A WHERE is colExpr + " = ?" with the value bound. */
public class DB {
    /**
     * Null until openDataBase runs. It is shared by every method here and by callers of
     * getDatabase, such as UI.storeMetavalue.
     */
    private static SQLiteDatabase db;

    /**
     * Synchronized, and it returns early while the database is open, so a second call neither
     * reopens it nor reruns the schema steps. The file name carries App.id, so each app id keeps
     * its own database.
     */
    public static synchronized void openDataBase(Context context) {
        if (db != null && db.isOpen())
            return;
        db = context.openOrCreateDatabase("data" + App.id + ".db", Context.MODE_PRIVATE, null);
        // Both schema steps run on every open, not only when the file is first created.
        VersionHelper.createTables(db);
        VersionHelper.updateTables(db);
    }

    public static SQLiteDatabase getDatabase() {
        return db;
    }

    // a null value matches no row
    private static String match(String colExpr, String value) {
        // A null colExpr gives a null selection, so the query has no WHERE and returns every row.
        // For example, ("eventid", "7") gives "eventid = ?" with 7 bound.
        return colExpr == null ? null : colExpr + (value == null ? " = NULL" : " = ?");
    }

    private static String[] args(String value) {
        // Null for a null value, matching the " = NULL" selection, which has no placeholder to
        // bind.
        return value == null ? null : new String[] { value };
    }

    private static Cursor query(String table, String colExpr, String value, String orderBy, String limit) {
        return db.query(table, null, match(colExpr, value), args(value), null, null, orderBy, limit);
    }

    /**
     * Closes the cursor after the last row, so callers get a detached list and never hold the
     * cursor.
     */
    private static List<TCObject> read(Cursor c) {
        List<TCObject> list = new ArrayList<TCObject>();
        while (c.moveToNext()) {
            list.add(new TCObject(c));
        }
        c.close();
        return list;
    }

    private static TCObject first(Cursor c) {
        List<TCObject> list = read(c);
        // No row gives an empty TCObject rather than null, so callers can chain get with a
        // default, as User.getLanguage does.
        return list.isEmpty() ? new TCObject() : list.get(0);
    }

    public static TCObject getFirstObject(String table) {
        // The limit "1" stops the read at one row. Without orderBy, which row comes first is up to
        // SQLite.
        return first(query(table, null, null, null, "1"));
    }

    public static TCObject getFirstObject(String table, String orderBy) {
        return first(query(table, null, null, orderBy, "1"));
    }

    public static TCObject getFirstObject(String table, String colExpr, String value) {
        return first(query(table, colExpr, value, null, "1"));
    }

    public static List<TCObject> getListFromDb(String table) {
        return read(query(table, null, null, null, null));
    }

    public static List<TCObject> getListFromDb(String table, String orderBy) {
        return read(query(table, null, null, orderBy, null));
    }

    public static List<TCObject> getListFromDb(String table, String colExpr, String value) {
        return read(query(table, colExpr, value, null, null));
    }

    public static List<TCObject> getListFromDb(String table, String colExpr, String value, String orderBy) {
        return read(query(table, colExpr, value, orderBy, null));
    }

    public static List<TCObject> gets(String table) {
        return getListFromDb(table);
    }

    // also runs DELETE/UPDATE statements: stepping the cursor executes them
    public static List<TCObject> getQueryFromDb(String sql) {
        return read(db.rawQuery(sql, null));
    }

    public static List<TCObject> getQueryFromDb(String sql, String... args) {
        return read(db.rawQuery(sql, args));
    }

    public static int getSize(String tableOrFromClause) {
        // The argument is pasted after FROM without binding, so it may be a table name or a whole
        // FROM clause with joins and a WHERE.
        return (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + tableOrFromClause, null);
    }

    public static int getSize(String table, String colExpr, String value) {
        // Uses the same matching as the reads, so a null value counts zero rows.
        return (int) DatabaseUtils.queryNumEntries(db, table, match(colExpr, value), args(value));
    }

    public static void insert(String table, ContentValues cv) {
        db.insert(table, null, cv);
    }

    public static int update(String table, ContentValues cv) {
        // No WHERE, so every row of the table gets cv.
        return db.update(table, cv, null, null);
    }

    public static int update(String table, ContentValues cv, String where) {
        return db.update(table, cv, where, null);
    }

    public static int update(String table, ContentValues cv, String where, String[] args) {
        return db.update(table, cv, where, args);
    }

    // colExpr null deletes every row; a null value deletes the rows that have the column set (e.g. all events' rows)
    public static void remove(String table, String colExpr, String value) {
        db.delete(table, colExpr == null ? null : colExpr + (value == null ? " IS NOT NULL" : " = ?"), args(value));
    }

    public static void delete(String table, String where, String[] args) {
        db.delete(table, where, args);
    }

    public static void beginTransaction() {
        // Pair with endTransaction, and call setTransactionSuccessful before it for the changes to
        // be kept.
        db.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public static void endTransaction() {
        db.endTransaction();
    }

    public static void logout() {
        VersionHelper.logout(db);
    }

    public static void clearTimestamp() {
        VersionHelper.clearTimestamp(db);
    }
}
