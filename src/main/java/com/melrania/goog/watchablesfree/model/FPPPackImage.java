/*
 * Describes one image of a pack: owner id, source path and optional bytes. forPack builds ids from
 * the path alone, while the long constructor takes an explicit id and can load bytes from the
 * app's assets, re-encoded as PNG.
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

public class FPPPackImage {
	
	Integer id;
	Integer of;
	String url;
	byte[] image;
	
	public static FPPPackImage fromJSON(String url, Integer of) {
		
		FPPPackImage image=new FPPPackImage();
		
		// Unlike FPPImage, the id has no size term: it is the path's hash plus the owner id, so a
		// repeated path in the same pack yields one id, and the int sum may wrap. A null owner
		// throws on unboxing.
		image.setId(url.hashCode() + of);
		image.setOf(of);
		image.setUrl(url);
		image.setImage(null);
		
		return image;
	}
	
	/**
	 * Entries keep no order field; a JSONException stops the loop and returns the images parsed so
	 * far.
	 */
	public static ArrayList<FPPPackImage> forPack(JSONArray from, Integer ofPack) {
		ArrayList<FPPPackImage> images = new ArrayList<FPPPackImage>();
		try {
			int size = from.length();
			for(int i=0; i<size; i++) {
				images.add(FPPPackImage.fromJSON(from.getString(i), ofPack));
			}
		}
		catch (JSONException e) {
			L.fe(null,"Exception",e);
		}
		return images;
	}

	public FPPPackImage () {
		
	}

	public FPPPackImage(Context context, Integer id, Integer of, String url, boolean downloadImage) {
		this.setId(id);
		this.setOf(of);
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
}
