/*
 * Holds one video entry from the feed and pairs it with a worker that parses a JSON entry and
 * writes it, with its images, into the local database. fromJSON copies feed fields into the
 * object, while access and isPurchased get fixed starting values. The worker maps each getter onto
 * a fingerprint_video column and each image onto a fingerprint_video_image row. Both tables are
 * written by looking up the id and then updating or inserting, so a repeat run for an existing id
 * updates that row rather than adding one.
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

/**
 * Fields are boxed types, so any field that fromJSON does not reach stays null; only images starts
 * non-null, as an empty list.
 */
public class FPPVideo {
  String id;
  String category;
  String source;
  FPPSize.Size type;
  Boolean isShowcased;
  Boolean isFeatured;
  Boolean isFavourite;
  Boolean inPack;
  Boolean isPurchased;
  Integer minAge;
  Integer maxAge;
  Integer categoryOrder;
  Integer order;
  Long access;
  ArrayList<FPPImage> images = new ArrayList<>();

  /**
   * Reads keys in order and stops at the first missing or mistyped one, logging the JSONException
   * and still returning the object. For example, without "order_id" the id, category, source, type
   * and flags are set, but order, categoryOrder, access, isPurchased and both ages stay null and
   * images stays empty.
   */
  public static FPPVideo fromJSON(JSONObject in, FPPSize.Size type) {
    FPPVideo fppVideo = new FPPVideo();

    try {
      fppVideo.setId(in.getString("id"));
      // Surrounding whitespace is trimmed, so " Songs " is stored as "Songs".
      fppVideo.setCategory(in.getString("category").trim());
      fppVideo.setSource(in.getString("source"));
      fppVideo.setType(type);
      fppVideo.setIsShowcased(in.getBoolean("showcased"));
      fppVideo.setIsFeatured(in.getBoolean("featured"));
      fppVideo.setIsFavourite(in.getBoolean("favourite"));
      // Only whether the packs array is non-empty is kept; its contents are not read here.
      fppVideo.setInPack(in.getJSONArray("packs").length() > 0);
      fppVideo.setOrder(in.getInt("order_id"));
      fppVideo.setCategoryOrder(in.getInt("cat_order_id"));
      // Access and purchase state are not taken from the feed: every parsed video starts at -1 and
      // false.
      fppVideo.setAccess(-1L);
      fppVideo.setIsPurchased(false);
      fppVideo.setMinAge(in.getInt("min_age"));
      fppVideo.setMaxAge(in.getInt("max_age"));

      // Runs last, after the id is set; the images receive the id's hashCode and this video's
      // size.
      fppVideo.setImages(FPPImage.forVideo(in.getJSONArray("images"), fppVideo.getId().hashCode(), type));
    } catch (JSONException e) {
      L.fe(null, "Exception", e);
    }

    return fppVideo;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public FPPSize.Size getType() {
    return type;
  }

  public void setType(FPPSize.Size type) {
    this.type = type;
  }

  public Boolean getIsFavourite() {
    return isFavourite;
  }

  public void setIsFavourite(Boolean favourite) {
    isFavourite = favourite;
  }

  public Boolean getIsShowcased() {
    return isShowcased;
  }

  public void setIsShowcased(Boolean showcased) {
    isShowcased = showcased;
  }

  public Boolean getIsFeatured() {
    return isFeatured;
  }

  public void setIsFeatured(Boolean featured) {
    isFeatured = featured;
  }

  public Boolean getInPack() {
    return inPack;
  }

  public void setInPack(Boolean inPack) {
    this.inPack = inPack;
  }

  public Boolean getIsPurchased() {
    return isPurchased;
  }

  public void setIsPurchased(Boolean purchased) {
    isPurchased = purchased;
  }

  public Integer getOrder() {
    return order;
  }

  public void setOrder(Integer order) {
    this.order = order;
  }

  public Integer getMinAge() {
    return minAge;
  }

  public void setMinAge(Integer minAge) {
    this.minAge = minAge;
  }

  public Integer getMaxAge() {
    return maxAge;
  }

  public void setMaxAge(Integer maxAge) {
    this.maxAge = maxAge;
  }

  public Integer getCategoryOrder() {
    return categoryOrder;
  }

  public void setCategoryOrder(Integer categoryOrder) {
    this.categoryOrder = categoryOrder;
  }

  public Long getAccess() {
    return access;
  }

  public void setAccess(Long access) {
    this.access = access;
  }

  public ArrayList<FPPImage> getImages() {
    return images;
  }

  public void setImages(ArrayList<FPPImage> images) {
    this.images = images;
  }

  /**
   * As an inner class it must be built from an enclosing instance, as in new FPPVideo().new
   * FPPVideoWorker(...); run parses its own FPPVideo from the stored JSON rather than using that
   * instance. The context is held weakly.
   */
  public class FPPVideoWorker implements Runnable {

    private final WeakReference<Context> parent;
    private final JSONObject video;
    private final FPPSize.Size type;

    public FPPVideoWorker(Context parent, JSONObject video, FPPSize.Size type) {
      this.parent = new WeakReference<>(parent);
      this.video = video;
      this.type = type;
    }

    @Override
    public void run() {
      Cursor cursor;
      // If the context has been collected, cx is null and its first use throws, which the outer
      // catch logs.
      Context cx = parent.get();
      try {
        // The parsed result is written even if parsing stopped early, so unset fields go into cv
        // as nulls.
        FPPVideo fppVideo = FPPVideo.fromJSON(video, type);
        FingerprintDatabase fdb = FingerprintDatabase.getR(cx.getApplicationContext());
        ContentValues cv = new ContentValues();
        cv.put("id", fppVideo.getId());
        cv.put("source", fppVideo.getSource());
        cv.put("category", fppVideo.getCategory());
        cv.put("type", FPPSize.of(fppVideo.getType()));
        cv.put("is_showcased", fppVideo.getIsShowcased());
        cv.put("is_featured", fppVideo.getIsFeatured());
        cv.put("is_favourite", fppVideo.getIsFavourite());
        cv.put("in_pack", fppVideo.getInPack());
        cv.put("is_purchased", fppVideo.getIsPurchased());
        cv.put("min_age", fppVideo.getMinAge());
        cv.put("max_age", fppVideo.getMaxAge());
        cv.put("ordering", fppVideo.getOrder());
        cv.put("category_ordering", fppVideo.getCategoryOrder());
        cv.put("access", fppVideo.getAccess());

        String[] videoArgs = new String[] {fppVideo.getId()};
        // The row is looked up by id first so the code can choose between update and insert.
        String sql = "SELECT * FROM " + "fingerprint_video" + " WHERE " + "id" + "=?";
        cursor = fdb.rawQry(sql, videoArgs);

        try {
          // A row counts as existing only when the cursor holds at least one row; the update then
          // rewrites every column in cv for that id.
          if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            FingerprintDatabase.uOt(cx.getApplicationContext(), "fingerprint_video", cv, "id" + "=?", videoArgs);
          } else {
            FingerprintDatabase.iOt(cx.getApplicationContext(), "fingerprint_video", "", cv);
          }
        } finally {
          // Closed here before the image loop reuses the cursor variable.
          if (cursor != null && !cursor.isClosed()) {
            cursor.close();
          }
        }

        // Each image gets its own lookup and its own update or insert, keyed by the image's id
        // rather than the video's.
        for (FPPImage img : fppVideo.getImages()) {
          ContentValues image = new ContentValues();
          image.put("id", img.getId());
          // The value from getOf is stored in the video column.
          image.put("video", img.getOf());
          image.put("type", FPPSize.of(img.getSize()));
          image.put("ordering", img.getOrder());
          image.put("url", img.getUrl());
          String[] imageArgs = new String[] {String.valueOf(img.getId())};
          sql = "SELECT * FROM " + "fingerprint_video_image" + " WHERE " + "id" + "=?";
          cursor = fdb.rawQry(sql, imageArgs);

          try {
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
              FingerprintDatabase.uOt(cx.getApplicationContext(), "fingerprint_video_image", image, "id" + "=?", imageArgs);
            } else {
              // The image column is set to null only on insert, so an update leaves any stored
              // image data in place.
              image.putNull("image");
              FingerprintDatabase.iOt(cx.getApplicationContext(), "fingerprint_video_image", "", image);
            }
          } finally {
            if (cursor != null && !cursor.isClosed()) {
              cursor.close();
            }
          }
        }
      } catch (Exception e) {
        // Any failure, database errors included, is logged here and not rethrown, so it ends only
        // this run.
        L.fe(cx, "Exception", e);
      }
    }

    @Override
    public String toString() {
      return video.toString();
    }
  }
}
