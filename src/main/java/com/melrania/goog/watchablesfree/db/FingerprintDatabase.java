/*
 * Wraps one SQLiteDatabase handle taken from FingerprintDatabaseHelper's shared helper: getR and
 * getRW choose the readable or the writable handle, and rawQry runs SQL on it. The static uOt, iOt
 * and removeAllVideos each open a writable handle for a single call and run one update, insert or
 * delete.
 */
package com.melrania.goog.watchablesfree.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrania.goog.watchablesfree.db.helper.FingerprintDatabaseHelper;

/**
 * Access to the catalogue database opened by FingerprintDatabaseHelper.
 */
public class FingerprintDatabase {

	/**
	 * Held for the life of this wrapper; no method here closes it.
	 */
	private final SQLiteDatabase db;

	private FingerprintDatabase(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * For reads only; callers such as FPPPackWorker.upsert query through this handle and then
	 * write through getRW.
	 */
	public static FingerprintDatabase getR(Context context) {
		return new FingerprintDatabase(FingerprintDatabaseHelper.getDatabaseHelper(context).getReadableDatabase());
	}

	public static FingerprintDatabase getRW(Context context) {
		return new FingerprintDatabase(FingerprintDatabaseHelper.getDatabaseHelper(context).getWritableDatabase());
	}

	/**
	 * Each "?" in sql is bound to args in order. The caller owns the returned Cursor and must
	 * close it, as upsert does in its finally block.
	 */
	public Cursor rawQry(String sql, String[] args) {
		return db.rawQuery(sql, args);
	}

	/** Update. */
	public static int uOt(Context context, String table, ContentValues values, String where, String[] args) {
		// Returns the number of rows changed, which is 0 when no row matches the where clause.
		return getRW(context).db.update(table, values, where, args);
	}

	/** Insert. */
	public static long iOt(Context context, String table, String nullColumnHack, ContentValues values) {
		// Returns the new row id, or -1 when SQLite refuses the row, for example on a duplicate
		// id.
		return getRW(context).db.insert(table, nullColumnHack, values);
	}

	/** A changed feed replaces the stored videos. */
	public static void removeAllVideos(Context context) {
		// A null where clause deletes every row of fingerprint_video.
		getRW(context).db.delete("fingerprint_video", null, null);
	}
}
