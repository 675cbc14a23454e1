/*
 * Opens the app's localization SQLite database as a process-wide singleton. On first use it copies
 * a prebuilt database from the assets to the database path, then opens its own read-write handle
 * that every query, upsert and transaction call goes through. The helper's onCreate and onUpgrade
 * create no tables, so the schema comes only from the copied file.
 */
package com.melvovio.app.utils.localization;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvovio.app.utils.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LocalizationDatabase extends SQLiteOpenHelper {
	/**
	 * App.id in the file name gives each app id its own database file.
	 */
	private final static String DB_NAME = "localization" + App.id +  ".db";
	private static final int DB_VERSION = 1;
	private static LocalizationDatabase db;
	private SQLiteDatabase _db;
	
	public static synchronized LocalizationDatabase getInstance(Context context) {
		if(db == null)
			db = new LocalizationDatabase(context);
		
		return db;
	}
	
	private LocalizationDatabase(Context context) {
		super(context, context.getDatabasePath(DB_NAME).getPath(), null, DB_VERSION);
		
		// The asset copy must run before the handle below is opened, so a missing file is replaced
		// by the prebuilt one first. Exceptions are printed and swallowed, but a copy failure is
		// rethrown as an Error, which this catch does not take.
		try {
			createDataBase(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		getWritableDatabase();
		
		_db = SQLiteDatabase.openDatabase(context.getDatabasePath(DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}
	
	private void createDataBase(Context context) throws IOException {
		boolean dbExist = databaseExists(context);
		if (!dbExist) {
			// Makes the helper create the database file before the copy overwrites it.
			this.getReadableDatabase();
			try {
				copyDataBase(context);
				_db = SQLiteDatabase.openDatabase(context.getDatabasePath(DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		}
	}
	
	private boolean databaseExists(Context context) {
		boolean checkDB = false;
		try {
			String myPath = context.getDatabasePath(DB_NAME).getPath();
			File dbFile = new File(myPath);
			checkDB = dbFile.exists();
		} catch (SQLiteException e) {}
		return checkDB;
	}
	
	private void copyDataBase(Context context) throws IOException {
		InputStream myInput = context.getAssets().open("localizations/" + "tc_localizations.db");
		// Path to the just created empty db
		String outFileName = context.getDatabasePath(DB_NAME).getPath();
		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);
		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}
	
	public void beginTransaction() {
		_db.beginTransaction();
	}
	
	public void setTransactionSuccessful() {
		_db.setTransactionSuccessful();
	}
	
	public void endTransaction() {
		_db.endTransaction();
	}
	
	/**
	 * Upsert: matching rows are updated first and a row is inserted only when none changed, so an
	 * existing match is updated rather than duplicated.
	 */
	public void insertOrUpdate(String table, ContentValues values, String whereClause, String[] whereArgs) {
		if(_db.update(table, values, whereClause, whereArgs) == 0) {
			_db.insert(table, null, values);
		}
	}
	
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return _db.rawQuery(sql, selectionArgs);
	}
}
