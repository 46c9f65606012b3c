/*
 * Opens the local SQLite database through one shared helper and defines its seven tables for
 * categories, videos, packs and their images or links. getDatabaseHelper builds the single
 * instance lazily under the class lock. SQLiteOpenHelper calls onCreate on first open and
 * onUpgrade when the stored version is lower than DATABASE_VERSION. The rebuild in onUpgrade
 * repeats the onCreate statements word for word, so a schema change must be made in both places.
 */
package com.melrania.goog.watchablesfree.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FingerprintDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "watchables.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, passing the stored
	 * version as oldVersion.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Created on the first call and never reset by this class.
	 */
	private static FingerprintDatabaseHelper instance;

	/**
	 * Synchronized so two threads calling at once cannot each build a helper. The context passed
	 * on later calls is ignored once the instance exists.
	 */
	public static synchronized FingerprintDatabaseHelper getDatabaseHelper(Context context) {
		if(instance == null) instance = new FingerprintDatabaseHelper(context);
		return instance;
	}

	/**
	 * Private, so instances come only from getDatabaseHelper; the null factory gives default
	 * cursors.
	 */
	private FingerprintDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets each statement run without error over a table that already exists.
		// fingerprint_video is keyed by a TEXT id, and fingerprint_pack_video stores its video
		// column as TEXT too.
		db.execSQL("CREATE TABLE IF NOT EXISTS fingerprint_category (id INTEGER PRIMARY KEY,name TEXT,color TEXT,ordering INTEGER,filter INTEGER);");
		db.execSQL("CREATE TABLE IF NOT EXISTS fingerprint_category_image (id INTEGER PRIMARY KEY,category INTEGER,type INTEGER,ordering INTEGER,url TEXT,image BLOB);");
		db.execSQL("CREATE TABLE IF NOT EXISTS fingerprint_video (id TEXT PRIMARY KEY,category TEXT,source TEXT,type INTEGER,is_favourite INTEGER,is_showcased INTEGER,is_featured INTEGER,in_pack INTEGER,is_purchased INTEGER,min_age INTEGER,max_age INTEGER,ordering INTEGER,category_ordering INTEGER,access INTEGER);");
		db.execSQL("CREATE TABLE IF NOT EXISTS fingerprint_video_image (id INTEGER PRIMARY KEY,video INTEGER,type INTEGER,ordering INTEGER,url TEXT,image BLOB);");
		db.execSQL("CREATE TABLE IF NOT EXISTS fingerprint_pack (id INTEGER PRIMARY KEY,product TEXT,title TEXT,description TEXT,type TEXT,price TEXT,purchased INTEGER);");
		db.execSQL("CREATE TABLE IF NOT EXISTS fingerprint_pack_video (id INTEGER PRIMARY KEY,pack INTEGER,video TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS fingerprint_pack_image (id INTEGER PRIMARY KEY,pack INTEGER,url TEXT,image BLOB);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops every table before recreating it, so all stored rows are lost on this path.
		if(oldVersion < 1) {
			db.execSQL("DROP TABLE IF EXISTS fingerprint_category;");
			db.execSQL("DROP TABLE IF EXISTS fingerprint_category_image;");
			db.execSQL("DROP TABLE IF EXISTS fingerprint_video;");
			db.execSQL("DROP TABLE IF EXISTS fingerprint_video_image;");
			db.execSQL("DROP TABLE IF EXISTS fingerprint_pack;");
			db.execSQL("DROP TABLE IF EXISTS fingerprint_pack_video;");
			db.execSQL("DROP TABLE IF EXISTS fingerprint_pack_image;");
			
			// Same statements as onCreate, kept in the same order.
			db.execSQL("CREATE TABLE IF NOT EXISTS fingerprint_category (id INTEGER PRIMARY KEY,name TEXT,color TEXT,ordering INTEGER,filter INTEGER);");
			db.execSQL("CREATE TABLE IF NOT EXISTS fingerprint_category_image (id INTEGER PRIMARY KEY,category INTEGER,type INTEGER,ordering INTEGER,url TEXT,image BLOB);");
			db.execSQL("CREATE TABLE IF NOT EXISTS fingerprint_video (id TEXT PRIMARY KEY,category TEXT,source TEXT,type INTEGER,is_favourite INTEGER,is_showcased INTEGER,is_featured INTEGER,in_pack INTEGER,is_purchased INTEGER,min_age INTEGER,max_age INTEGER,ordering INTEGER,category_ordering INTEGER,access INTEGER);");
			db.execSQL("CREATE TABLE IF NOT EXISTS fingerprint_video_image (id INTEGER PRIMARY KEY,video INTEGER,type INTEGER,ordering INTEGER,url TEXT,image BLOB);");
			db.execSQL("CREATE TABLE IF NOT EXISTS fingerprint_pack (id INTEGER PRIMARY KEY,product TEXT,title TEXT,description TEXT,type TEXT,price TEXT,purchased INTEGER);");
			db.execSQL("CREATE TABLE IF NOT EXISTS fingerprint_pack_video (id INTEGER PRIMARY KEY,pack INTEGER,video TEXT);");
			db.execSQL("CREATE TABLE IF NOT EXISTS fingerprint_pack_image (id INTEGER PRIMARY KEY,pack INTEGER,url TEXT,image BLOB);");
		}
	}
}
