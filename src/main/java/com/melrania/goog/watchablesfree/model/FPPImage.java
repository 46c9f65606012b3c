/*
 * Describes one image of a category or video: owner id, position, size, source path and optional
 * bytes. The static builders turn a JSON array of strings into a list of images whose ids are
 * derived from their content, with bytes left null. The long constructor instead takes an explicit
 * id and may fill the bytes from a bundled asset.
 */
package com.melrania.goog.watchablesfree.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melrania.goog.watchablesfree.framework.L;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FPPImage {

	Integer id;
	Integer order;
	Integer of;
	FPPSize.Size size;
	String url;
	byte[] image;

	/**
	 * The id sums the url hash, the owner id and the hash of the size's name, so a feed parsed
	 * again in a later process gives the same ids. The same url under another owner or size gets
	 * a different id, and the int sum may wrap on overflow. A null "of" throws on unboxing.
	 */
	public static FPPImage fromJSON(String url, Integer of, Integer position, FPPSize.Size size) {
		FPPImage image = new FPPImage();
		image.setId(url.hashCode() + of + size.name().hashCode());
		image.setOf(of);
		image.setOrder(position);
		image.setUrl(url);
		image.setImage(null);
		image.setSize(size);
		return image;
	}

	/**
	 * Each array entry is one path, and its index becomes the order, so the first string has order
	 * 0. A JSONException ends the loop, and the images built so far are returned after logging.
	 */
	public static ArrayList<FPPImage> forCategory(JSONArray from, Integer ofCategory, FPPSize.Size imageSize) {
		ArrayList<FPPImage> images = new ArrayList<FPPImage>();
		try {
			int size = from.length();
			for(int i=0; i<size; i++) {
				images.add(FPPImage.fromJSON(from.getString(i), ofCategory, i, imageSize));
			}
		}
		catch (JSONException e) {
			L.fe(null,"Exception",e);
		}
		return images;
	}

	/**
	 * Same as forCategory but with a video id as owner; the id formula does not tell a category
	 * owner from a video owner with the same numeric id.
	 */
	public static ArrayList<FPPImage> forVideo(JSONArray from, Integer ofVideo, FPPSize.Size imageSize) {
		ArrayList<FPPImage> images = new ArrayList<FPPImage>();
		try {
			int size = from.length();
			for(int i=0; i<size; i++) {
				images.add(FPPImage.fromJSON(from.getString(i), ofVideo, i, imageSize));
			}
		}
		catch (JSONException e) {
			L.fe(null,"Exception",e);
		}
		return images;
	}

	public FPPImage () {}

	/**
	 * With downloadImage set, url is read as a path inside the app's assets, not fetched over the
	 * network. The decoded image is re-encoded as PNG, and the bitmap is recycled once its bytes
	 * are copied. An IOException leaves image null and is logged.
	 */
	public FPPImage(Context context, Integer id, Integer of, Integer position, FPPSize.Size size, String url, boolean downloadImage) {
		this.setId(id);
		this.setOf(of);
		this.setOrder(position);
		this.setSize(size);
		this.setUrl(url);

		Bitmap		 bitmap;
		ByteArrayOutputStream stream;

		if (downloadImage) {
			try {
				InputStream asset = context.getAssets().open(this.getUrl());
				bitmap = BitmapFactory.decodeStream(asset);
				asset.close();
				stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				this.setImage(stream.toByteArray()); 
				bitmap.recycle();
			}
			catch (IOException e) {
				this.setImage(null);
				L.fe(context,"Exception",e);
			}
		}
		else {
			this.setImage(null);
		}
	}

	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public Integer getOf() {
		return of;
	}
	public void setOf(Integer of) {
		this.of = of;
	}
	public Integer getOrder() {
		return order;
	}
	public void setOrder(Integer order) {
		this.order = order;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public byte[] getImage() {
		return image;
	}
	public void setImage(byte[] bs) {
		this.image = bs;
	}
	public FPPSize.Size getSize() {
		return size;
	}
	public void setSize(FPPSize.Size size) {
		this.size = size;
	}
}
