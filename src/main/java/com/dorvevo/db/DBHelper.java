/*
 * Opens book.db through SQLiteOpenHelper, creating six tables on first open and adding a column on
 * upgrade. Construction also checks whether the database file exists yet. If it does not, the
 * whole media root directory is deleted, so media files are removed whenever the database starts
 * fresh.
 */
package com.dorvevo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvevo.SystemConfig;

import java.io.File;

public class DBHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "book.db";

    /**
     * Only name reaches the superclass. The factory argument is replaced by null and version by
     * DATABASE_VERSION, so onUpgrade fires whenever an existing file is below 2.
     */
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
	super(context, name, null, DATABASE_VERSION);
	// SQLiteOpenHelper creates the file only on the first getReadableDatabase or
	// getWritableDatabase call, so this check still sees the state from before this helper.
	File db = context.getDatabasePath(name);

	if (!db.exists()) { // if no db exist and old media data exites, delete the folder
	    SystemConfig.deleteDirectory(new File(SystemConfig.getInstance().mediaRoot()));
	}
    }

    private void clean(SQLiteDatabase db) {
	final String SQL_DROP = "DROP TABLE book";
	db.execSQL(SQL_DROP);

	final String SQL_DROP2 = "DROP TABLE product";
	db.execSQL(SQL_DROP2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
	// Each statement uses IF NOT EXISTS, so rerunning against a database that already has some
	// tables only adds the missing ones.
	String sql;

	sql = "CREATE TABLE IF NOT EXISTS book (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, sort_id INTEGER, category_id INTEGER,download_url VARCHAR,complete INTEGER, isRemoteBook INTEGER, IAPItemID VARCHAR, publishDate VARCHAR, serverID VARCHAR, isNew INTEGER, createTime INTEGER )";
	db.execSQL(sql);

	sql = "CREATE TABLE IF NOT EXISTS category(id INTEGER PRIMARY KEY AUTOINCREMENT , name VARCHAR)";
	db.execSQL(sql);

	sql = "CREATE TABLE IF NOT EXISTS setting (key VARCHAR, value VARCHAR)";
	db.execSQL(sql);

	sql = "CREATE TABLE IF NOT EXISTS fav (id INTEGER PRIMARY KEY AUTOINCREMENT,name VARCHAR, value VARCHAR, sort_id INTEGER)";
	db.execSQL(sql);

	sql = "CREATE TABLE IF NOT EXISTS history (id INTEGER PRIMARY KEY AUTOINCREMENT, value VARCHAR)";
	db.execSQL(sql);

	sql = "CREATE TABLE IF NOT EXISTS product (id VARCHAR, price VARCHAR, buyDate VARCHAR, publishDate VARCHAR, bought INTEGER, valid INTEGER)";
	db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	db.execSQL("ALTER TABLE book ADD download_url VARCHAR");
    }
}
