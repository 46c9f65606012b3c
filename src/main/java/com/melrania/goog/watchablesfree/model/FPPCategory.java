/*
 * Parses one category from a JSON feed and writes it, with its images, to the local database.
 * fromJSON builds the category and its four image lists. FPPCategoryWorker calls fromJSON and then
 * upserts the category row, followed by each image row. For every row it checks for an existing
 * row by id before choosing update or insert. Ids come from hash codes, so the same feed always
 * maps to the same rows.
 */
package com.melrania.goog.watchablesfree.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrania.goog.watchablesfree.db.FingerprintDatabase;
import com.melrania.goog.watchablesfree.framework.L;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FPPCategory {

	Integer id;
	String name;
	String color;
	Integer order;

	ArrayList<FPPImage> bigImages	  = new ArrayList<FPPImage>();
	ArrayList<FPPImage> mediumImages = new ArrayList<FPPImage>();
	ArrayList<FPPImage> smallImages  = new ArrayList<FPPImage>();
	ArrayList<FPPImage> iconImages	 = new ArrayList<FPPImage>();

	/**
	 * Fields are filled in order, so a JSONException stops at the first missing key, and the
	 * partly filled category is logged and still returned. For example, a missing "images" object
	 * leaves all four lists empty, as set by the field initialisers, while name, id, color and
	 * order are set. The id is the hash of the trimmed name, so two categories with the same name
	 * share one row.
	 */
	public static FPPCategory fromJSON(JSONObject from, Integer position) {
		FPPCategory category = new FPPCategory();
		try {
			/**
			 * Load Category Base Information
			 */
			/*name*/category.setName(from.getString("name").trim());
			/*id*/category.setId(category.getName().trim().hashCode());
			/*color*/category.setColor(from.getString("hex_color"));
			/*order*/category.setOrder(position);
			/*Load Category Images*/
			JSONObject images							  = from.getJSONObject("images");
			/*big*/category.setBigImages(FPPImage.forCategory(images.getJSONArray("big")    ,category.getId(),FPPSize.Size.BIG));
			/*medium*/category.setMediumImages(FPPImage.forCategory(images.getJSONArray("medium") ,category.getId(),FPPSize.Size.MEDIUM));
			/*small*/category.setSmallImages(FPPImage.forCategory(images.getJSONArray("small")  ,category.getId(),FPPSize.Size.SMALL));
			/*icon*/category.setIconImages(FPPImage.forCategory(images.getJSONArray("icon")   ,category.getId(),FPPSize.Size.ICON));
		} catch (JSONException e) {
			L.fe(null,"Exception",e);
		}
		return category;
	}

	/**
	 * A non-static inner class, so creating one needs an FPPCategory instance. Only the context is
	 * held weakly, so a queued worker does not keep that context from being collected.
	 */
	public class FPPCategoryWorker implements Runnable {

		private final WeakReference<Context> parent;
		private final JSONObject category;
		private final Integer position;

		public FPPCategoryWorker(Context parent, JSONObject categoryJsonObject,Integer position) {
			this.parent		  = new WeakReference<Context>(parent);
			this.category	  = categoryJsonObject;
			this.position	  = position;
		}

		@Override
		public void run() {
			// If the context has already been collected, target is null and its first use below
			// throws into the final catch, so nothing is written.
			Context target = parent.get();
			try {

				FPPCategory	   _category	= FPPCategory.fromJSON(category, position);
				// A category without a name has no id, so no row is written for it.
				if (_category.getId() == null) return;
				FingerprintDatabase _db   	    = FingerprintDatabase.getR(target.getApplicationContext());
				ContentValues 	   cv 		= null;
				Cursor		 	   cr 		= null;
				StringBuilder	  _qry 		= null;

				/**
				 * Check if the category exists and update it or create it in the database.
				 */
				cv	= new ContentValues();
				cv.put("id"      , _category.getId());
				cv.put("name"    , _category.getName());
				cv.put("color"   , _category.getColor());
				cv.put("ordering", _category.getOrder());
				_qry  = new StringBuilder();
				_qry.append("SELECT * FROM ").append("fingerprint_category").append(" WHERE ");
				_qry.append("id").append("=" + _category.getId());
				// The SELECT only decides between update and insert. The cursor is closed on both
				// paths, and on failure it is closed before the exception is rethrown to the outer
				// catch.
				cr = _db.rawQry(_qry.toString(),null);
				try {
					if (cr != null && cr.getCount() > 0 && cr.moveToFirst()) {
						FingerprintDatabase.uOt(target.getApplicationContext(),"fingerprint_category",cv,"id=" + _category.getId(),null);
					}
					else {
						FingerprintDatabase.iOt(target.getApplicationContext(),"fingerprint_category","",cv);
					}
					if (cr != null && !cr.isClosed()) {
						cr.close();
					}
				}
				catch (Exception e) {
					if (cr != null && !cr.isClosed()) {
						cr.close();
					}
					throw e;
				}

				/**
				 * Check if the images exist and update them or create them in the database.
				 */
				processFPPImages(target, _db, _category.getBigImages());
				processFPPImages(target, _db, _category.getMediumImages());
				processFPPImages(target, _db, _category.getSmallImages());
				processFPPImages(target, _db, _category.getIconImages());

			}
			catch (Exception e) {
				L.fe(target,"Exception",e);
			}
		}

		@Override
		public String toString() {
			return category.toString();
		}

		/**
		 * Upserts each image by id. The insert path adds a null "image" column, while the update
		 * path leaves "image" out of the values, so bytes already stored for an existing image
		 * survive a re-sync. "type" stores the pixel figure from FPPSize.of, e.g. 320 for MEDIUM.
		 */
		private void processFPPImages(Context target, FingerprintDatabase _db,ArrayList<FPPImage> _categoryImages) throws Exception {
			ContentValues icv;
			Cursor		  cr;
			StringBuilder _qry;
			for(FPPImage _image : _categoryImages) {
				icv = new ContentValues();
				icv.put("id"        , _image.getId());
				icv.put("category"  , _image.getOf());
				icv.put("type"      , FPPSize.of(_image.getSize()));
				icv.put("ordering"  , _image.getOrder());
				icv.put("url"       , _image.getUrl());
				_qry = new StringBuilder();
				_qry.append("SELECT * FROM ").append("fingerprint_category_image").append(" WHERE ");
				_qry.append("id").append("=" + _image.getId());
				cr = _db.rawQry(_qry.toString(),null);
				try {
					if (cr != null && cr.getCount() > 0 && cr.moveToFirst()) {
						FingerprintDatabase.uOt(target.getApplicationContext(),"fingerprint_category_image",icv, "id=" + _image.getId(),null);
					}
					else {
						icv.putNull("image");
						FingerprintDatabase.iOt(target.getApplicationContext(),"fingerprint_category_image","",icv);
					}
					if (cr != null && !cr.isClosed()) {
						cr.close();
					}
				}
				catch (Exception e) {
					if (cr != null && !cr.isClosed()) {
						cr.close();
					}
					throw e;
				}
			}
		}
	}

	public FPPCategory() {}


	public Integer getId() {
		return id;
	}


	public void setId(Integer id) {
		this.id = id;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getColor() {
		return color;
	}


	public void setColor(String color) {
		this.color = color;
	}


	public Integer getOrder() {
		return order;
	}


	public void setOrder(Integer order) {
		this.order = order;
	}


	public ArrayList<FPPImage> getBigImages() {
		return bigImages;
	}


	public void setBigImages(ArrayList<FPPImage> bigImages) {
		this.bigImages = bigImages;
	}


	public ArrayList<FPPImage> getMediumImages() {
		return mediumImages;
	}


	public void setMediumImages(ArrayList<FPPImage> mediumImages) {
		this.mediumImages = mediumImages;
	}


	public ArrayList<FPPImage> getSmallImages() {
		return smallImages;
	}


	public void setSmallImages(ArrayList<FPPImage> smallImages) {
		this.smallImages = smallImages;
	}


	public ArrayList<FPPImage> getIconImages() {
		return iconImages;
	}


	public void setIconImages(ArrayList<FPPImage> iconImages) {
		this.iconImages = iconImages;
	}
}
