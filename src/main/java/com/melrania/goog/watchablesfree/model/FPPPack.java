package com.melrania.goog.watchablesfree.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrania.goog.watchablesfree.db.FingerprintDatabase;
import com.melrania.goog.watchablesfree.framework.L;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A pack of videos sold together.
 */
public class FPPPack {

	/**
	 * Stores one feed pack with its videos and images. Inner, like the category and video
	 * workers, so it needs an FPPPack to be created.
	 */
	public class FPPPackWorker implements Runnable {

		private final WeakReference<Context> parent;
		private final JSONObject pack;

		public FPPPackWorker(Context parent, JSONObject pack) {
			this.parent = new WeakReference<Context>(parent);
			this.pack = pack;
		}

		@Override
		public void run() {
			Context cx = parent.get();
			try {
				Context app = cx.getApplicationContext();
				int id = pack.getInt("id");
				ContentValues cv = new ContentValues();
				cv.put("id", id);
				cv.put("product", pack.getString("product"));
				cv.put("title", pack.getString("title"));
				cv.put("description", pack.getString("description"));
				cv.put("type", pack.getString("type"));
				cv.put("price", pack.getString("price"));
				// Nothing is bought until a purchase says so, and an update keeps what is stored.
				ContentValues purchased = new ContentValues();
				purchased.put("purchased", 0);
				upsert(app, "fingerprint_pack", id, cv, purchased);

				JSONArray videos = pack.getJSONArray("videos");
				for (int i = 0; i < videos.length(); i++) {
					String video = videos.getString(i);
					int rowId = video.hashCode() + id;
					ContentValues vcv = new ContentValues();
					vcv.put("id", rowId);
					vcv.put("pack", id);
					vcv.put("video", video);
					upsert(app, "fingerprint_pack_video", rowId, vcv, new ContentValues());
				}

				for (FPPPackImage image : FPPPackImage.forPack(pack.getJSONArray("images"), id)) {
					ContentValues icv = new ContentValues();
					icv.put("id", image.getId());
					icv.put("pack", image.getOf());
					icv.put("url", image.getUrl());
					// Stored image bytes are kept on update; new rows start without them.
					ContentValues noImage = new ContentValues();
					noImage.putNull("image");
					upsert(app, "fingerprint_pack_image", image.getId(), icv, noImage);
				}
			} catch (Exception e) {
				L.fe(cx, "Exception", e);
			}
		}

		/**
		 * Updates the row with this id, or inserts it together with the insert-only values.
		 */
		private void upsert(Context app, String table, int id, ContentValues cv, ContentValues onInsert) {
			String[] args = new String[] {String.valueOf(id)};
			Cursor cr = FingerprintDatabase.getR(app).rawQry("SELECT * FROM " + table + " WHERE id=?", args);
			try {
				if (cr != null && cr.getCount() > 0 && cr.moveToFirst()) {
					FingerprintDatabase.uOt(app, table, cv, "id=?", args);
				} else {
					cv.putAll(onInsert);
					FingerprintDatabase.iOt(app, table, "", cv);
				}
			} finally {
				if (cr != null && !cr.isClosed()) {
					cr.close();
				}
			}
		}

		@Override
		public String toString() {
			return pack.toString();
		}
	}
}
