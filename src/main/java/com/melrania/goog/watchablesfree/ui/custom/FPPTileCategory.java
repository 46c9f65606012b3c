/*
 * A clickable tile that shows a category's name and picture; a click reports the name and colour
 * to the CategoryLink. initilize looks for the picture in a fixed order: an asset named after the
 * category, then the first big image's bytes in memory, then the stub asset if that image can't be
 * read. If the image exists but has no bytes, it tries a database row, and finally a network load.
 * A picture loaded from the network is shown, and then on a background thread it is compressed to
 * PNG and stored in the model and the database.
 */
package com.melrania.goog.watchablesfree.ui.custom;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrania.goog.watchablesfree.R;
import com.melrania.goog.watchablesfree.Watchables;
import com.melrania.goog.watchablesfree.db.FingerprintDatabase;
import com.melrania.goog.watchablesfree.framework.L;
import com.melrania.goog.watchablesfree.model.FPPCategory;
import com.melrania.goog.watchablesfree.model.FPPImage;
import com.melrania.goog.watchablesfree.ui.fragment.callback.CategoryLink;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class FPPTileCategory extends RelativeLayout {

	/* Instance Variables */
	private TextView					display_name;
	private ImageView					background;

	/**
	 * Set by initilize; the click listener reads both, so initilize must run before the tile can
	 * be clicked.
	 */
	private FPPCategory					category;
	private CategoryLink				link;

	/* Implemented methods */
	public FPPTileCategory(Context context) {
		this(context, null);
	}

	public FPPTileCategory(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the layout's views become children of this tile and the
		// findViewById calls below find them.
		inflater.inflate(R.layout.fpp_tile_category, this, true);

		display_name = (TextView) this.findViewById(R.id.display_name);
		display_name.setTypeface(Watchables.proximaNovaBold);

		background = (ImageView) this.findViewById(R.id.background);

		background.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				link.onCategoryClicked(category.getName(),
						category.getColor());
			}
		});
	}

	/** Hide the background view. */
	public void hideChildren() {
		background.setVisibility(View.GONE);
	}

	/**
	 * toLowerCase below uses the default locale, which this annotation silences lint about.
	 */
	@SuppressLint("DefaultLocale")
	public void initilize(FPPCategory _category, final CategoryLink _link) {

		this.category = _category;
		this.link = _link;

		try {
			ImageLoader il = ImageLoader.getInstance();
			InputStream loading = getContext().getAssets().open("stub/img_category_new.png");
			// A second stream of the same asset, because each createFromStream consumes the stream
			// it reads.
			InputStream fail = getContext().getAssets().open("stub/img_category_new.png");
			DisplayImageOptions dio = new DisplayImageOptions.Builder()
					.imageScaleType(ImageScaleType.EXACTLY)
					.showImageOnLoading(
							Drawable.createFromStream(loading, null))
					.showImageOnFail(
							Drawable.createFromStream(fail, null))
					.build();
			// Closing is safe here because both drawables were decoded from the streams above.
			loading.close();
			fail.close();

			display_name.setText(this.category.getName());

			background.setClickable(true);
			background.setFocusable(true);

			byte[] bitmap = null;
			FPPImage image = null;
			// Asset name example: category "Sci Fi" becomes "stub/img_category_sci_fi.png", since
			// each whitespace character becomes an underscore. A missing asset throws and moves on
			// to the fallbacks.
			try {
				/* Try to use a local copy */
				InputStream local = getContext().getAssets().open(
										"stub/img_category_"
												+ category
														.getName()
														.toLowerCase()
														.replaceAll("\\s", "_")
												+ ".png");
				background
						.setImageDrawable(Drawable.createFromStream(local, null));
				local.close();
			} catch (Exception e) {
				/* Set once the in-memory copy or the stub image is shown */
				boolean resolved = false;
				try {
					// get(0) throws on an empty list, which sends control to the stub image below.
					image = category.getBigImages().get(0);
					bitmap = image.getImage();

					if (bitmap != null) {
						background.setImageBitmap(BitmapFactory
								.decodeByteArray(bitmap, 0, bitmap.length));
						resolved = true;
					}
				} catch (Exception e1) {
					// If this open fails too, the exception escapes to the outer catch, which logs
					// it and skips the redraw.
					InputStream stub = getContext().getAssets().open("stub/img_category_new.png");
					background.setImageDrawable(Drawable.createFromStream(stub, null));
					stub.close();
					resolved = true;
				}

				// Reached only when the first big image exists but holds no bytes, so image is
				// non-null from here on.
				if (!resolved) {
					try {
						FingerprintDatabase _db = FingerprintDatabase
								.getR(getContext());
						// Rows are matched on the String.hashCode of the name; for example, a
						// category named "Hi" matches category = 72*31+105 = 2337. ORDER BY
						// ordering LIMIT 1 picks the lowest ordering.
						Cursor icr = _db.rawQry(
								"SELECT " + "*" + " FROM "
										+ "fingerprint_category_image"
										+ " WHERE "
										+ "category"
										+ " = " + category.getName().hashCode()
										+ " ORDER BY " + "ordering"
										+ " LIMIT 1", null);

						if (icr != null) {
							if (icr.getCount() > 0) {
								if (icr.moveToFirst()) {
									bitmap = icr.getBlob(icr
											.getColumnIndexOrThrow("image"));
								}
							}
						}

						// Closed whether or not a row was found.
						if (icr != null && !icr.isClosed()) {
							icr.close();
						}

						if (bitmap == null) {
							// Copied into a final local so the listener and the background task
							// can use it.
							final FPPImage _i = image;
							try {
								il.loadImage(_i.getUrl(), dio,
										new SimpleImageLoadingListener() {
											@Override
											public void onLoadingComplete(
													String imageUri, View view,
													final Bitmap loadedImage) {
												super.onLoadingComplete(imageUri,
														view, loadedImage);
												// A tile bound to another category since keeps its picture.
												if (category == _category)
													background.setImageBitmap(loadedImage);

												// Compression and storage run off the UI thread,
												// after the picture is already on screen.
												Watchables
														.runOnBackground(
																getContext(),
																new Runnable() {
																	public void run() {
																		ByteArrayOutputStream stream = new ByteArrayOutputStream();
																		try {
																			loadedImage
																					.compress(
																							Bitmap.CompressFormat.PNG,
																							100,
																							stream);
																			// Storing the bytes on the model lets the next
																			// initilize for this category use the in-memory
																			// branch.
																			_i.setImage(stream.toByteArray());
																			stream.close();
																		} catch (Exception e) {
																		}
																		// ByteArrayOutputStream.close has no effect, so
																		// toByteArray still returns the bytes written by
																		// compress.
																		ContentValues cv = new ContentValues();
																		cv.put("image",
																				stream.toByteArray());
																		// The row is matched on the image's id, which is
																		// concatenated into the clause unquoted.
																		FingerprintDatabase.uOt(
																				getContext(),
																				"fingerprint_category_image",
																				cv,
																				"id"
																						+ "="
																						+ _i.getId(),
																				null);
																	}
																});

											}
										});
							} catch (Exception eee) {
								L.fe(getContext(), "Exception", eee);
							}
						} else {
							background.setImageBitmap(BitmapFactory
									.decodeByteArray(bitmap, 0, bitmap.length));
						}
					} catch (Exception e1) {
					}
				}
			}



			this.invalidate();
			this.requestLayout();
		} catch (Exception e) {
			// Any failure not caught inside is logged, and the tile keeps whatever it already
			// showed.
			L.fe(getContext(), "Exception", e);
		}
	}
}
