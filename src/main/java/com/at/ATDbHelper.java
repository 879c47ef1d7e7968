/*
 * Keeps unsent hit URLs in one SQLite table whose rising id is the order of insertion. Every read
 * and delete therefore sorts or picks by id, so that it works from the oldest row. getWaitTask
 * hands each row back as an ATTagOperation carrying its row id, which a caller later passes to
 * deleteUrl once that hit is sent. deleteUrls and getHitTimestamp count positions from the oldest
 * row. open() also records the database it got, only so that isOpen can report on it.
 */
package com.at;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Keeps the hits that could not be sent, oldest first. ATTag calls it from its worker thread and
 * from the app's thread, and closes it after every run of the worker: each method opens the
 * database itself, and the methods are synchronized so that none runs while another closes it.
 */
public class ATDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "ATHits.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_HITS = "hits";
	private static final String COLUMN_ID = "id";
	private static final String COLUMN_URL = "url";
	private static final String COLUMN_TIMESTAMP = "timestamp";

	private SQLiteDatabase database;

	public ATDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT never reuses an id, even after the newest rows are deleted, so ordering by
		// id stays the order of insertion. The timestamp is the millisecond clock taken in
		// insertUrl.
		db.execSQL("CREATE TABLE " + TABLE_HITS + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_URL + " TEXT NOT NULL, " + COLUMN_TIMESTAMP + " INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * getWritableDatabase returns the already open database when there is one and reopens it after
	 * close(), so calling this on every operation costs little.
	 */
	private SQLiteDatabase open() {
		database = getWritableDatabase();
		return database;
	}

	public synchronized void insertUrl(String url) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_URL, url);
		values.put(COLUMN_TIMESTAMP, System.currentTimeMillis());
		open().insert(TABLE_HITS, null, values);
	}

	public synchronized void insertUrl(ATTagOperation op) {
		insertUrl(op.getUrl());
	}

	public synchronized ArrayList<ATTagOperation> getWaitTask() {
		ArrayList<ATTagOperation> tasks = new ArrayList<ATTagOperation>();
		Cursor cursor = open().query(TABLE_HITS, new String[] { COLUMN_ID, COLUMN_URL },
				null, null, null, null, COLUMN_ID);
		try {
			while (cursor.moveToNext())
				tasks.add(new ATTagOperation(cursor.getString(1), false, cursor.getInt(0)));
		} finally {
			cursor.close();
		}
		return tasks;
	}

	public synchronized void deleteUrl(int id) {
		open().delete(TABLE_HITS, COLUMN_ID + " = ?", new String[] { String.valueOf(id) });
	}

	/**
	 * Deletes the n oldest hits.
	 */
	public synchronized void deleteUrls(int n) {
		// The subquery picks the n smallest ids. With ids 5, 6 and 7 stored and n = 2, rows 5 and
		// 6 go and 7 stays; an n of 0 deletes nothing.
		open().execSQL("DELETE FROM " + TABLE_HITS + " WHERE " + COLUMN_ID + " IN (SELECT " + COLUMN_ID
				+ " FROM " + TABLE_HITS + " ORDER BY " + COLUMN_ID + " LIMIT ?)", new Object[] { n });
	}

	public synchronized int getCount() {
		Cursor cursor = open().rawQuery("SELECT COUNT(*) FROM " + TABLE_HITS, null);
		try {
			// COUNT(*) always yields one row, so moveToFirst succeeds and an empty table gives 0.
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	/**
	 * The stored time of the hit at position row, 0 being the oldest, or null when there is none.
	 */
	public synchronized String getHitTimestamp(int row) {
		// OFFSET skips that many of the oldest rows: with three rows, row 2 is the newest and row
		// 3 finds nothing, giving null. The INTEGER column comes back as the decimal text of the
		// millisecond count.
		Cursor cursor = open().rawQuery("SELECT " + COLUMN_TIMESTAMP + " FROM " + TABLE_HITS + " ORDER BY "
				+ COLUMN_ID + " LIMIT 1 OFFSET ?", new String[] { String.valueOf(row) });
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	public synchronized boolean isOpen() {
		return database != null && database.isOpen();
	}

	@Override
	public synchronized void close() {
		super.close();
	}
}
