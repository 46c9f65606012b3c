/*
 * A large clickable video tile with a picture, a favourite toggle, a lock badge and a featured
 * badge. A click either asks the link to unlock the video or opens it by id and category. Toggling
 * favourite updates the model at once and writes is_favourite on a background thread. initilize
 * takes the first image's bytes from memory, then a database row, then a network load whose result
 * is stored as JPEG in the database and the model. It then sets which badges are visible from the
 * pack, purchase and featured flags.
 */
package com.melrania.goog.watchablesfree.ui.custom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrania.goog.watchablesfree.R;
import com.melrania.goog.watchablesfree.Watchables;
import com.melrania.goog.watchablesfree.db.FingerprintDatabase;
import com.melrania.goog.watchablesfree.framework.L;
import com.melrania.goog.watchablesfree.model.FPPImage;
import com.melrania.goog.watchablesfree.model.FPPSize;
import com.melrania.goog.watchablesfree.model.FPPVideo;
import com.melrania.goog.watchablesfree.ui.fragment.callback.VideoLink;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.ByteArrayOutputStream;

/**
 * Must be bound with initilize before it is clicked or toggled, since the listeners read video and
 * link.
 */
public class FPPTileVideoBig extends FPPTileVideo {

	/* Implemented methods */
	public FPPTileVideoBig(Context context) {
		this(context, null);
	}

	public FPPTileVideoBig(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.fpp_tile_video_big, this, true);

		background = (ImageView) this.findViewById(R.id.background);
		background.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: inPack true and purchased false asks to unlock; every other combination
				// opens the video.
				if (video.getInPack() && !video.getIsPurchased()) {
					link.onVideoUnlockAllow(video);
				} else {
					link.onVideoClicked(video.getId(), video.getCategory());
				}
			}
		});

		favourite = (FPPVideoFavourite) this.findViewById(R.id.favourite);
		favourite
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton view,
							final boolean isChecked) {
						// The model changes right away on the UI thread; only the database write
						// is deferred.
						video.setIsFavourite(isChecked);
						// The id is taken now, as the tile may show another video when the write runs.
						final String id = video.getId();
						Watchables.runOnBackground(FPPTileVideoBig.this
								.getContext(), new Runnable() {
							public void run() {
								try {
									ContentValues cv = new ContentValues();
									// The id is bound through the ? placeholder, so it is not
									// concatenated into the SQL.
									cv.put("is_favourite", isChecked);
									FingerprintDatabase.uOt(getContext(),
											"fingerprint_video", cv,
											"id" + "=?",
											new String[] { id });
								} catch (Exception e) {
									L.fe(getContext(), "Exception", e);
								}
							}
						});
					}
				});

		locked = (ImageView) this.findViewById(R.id.locked);

		name = (TextView) this.findViewById(R.id.name);
		featured = (ImageView) this.findViewById(R.id.featured);
	}

	/** Hide the tile's child views. */
	public void hideChildren() {
		// Everything except the name is hidden; initilize makes the background visible again.
		background.setVisibility(View.GONE);
		favourite.setVisibility(View.GONE);
		locked.setVisibility(View.GONE);
		featured.setVisibility(View.GONE);
	}

	public void initilize(FPPVideo _video, final VideoLink _link) {
		this.video = _video;
		this.link = _link;

		ImageLoader il = ImageLoader.getInstance();
		// IN_SAMPLE_INT downsamples by a whole-number factor and RGB_565 uses 2 bytes per pixel
		// instead of 4, which keeps large tiles cheaper in memory. Loaded pictures fade in over 70
		// ms.
		DisplayImageOptions dio = new DisplayImageOptions.Builder()
				.showImageOnLoading(
						this.getResources().getDrawable(
								R.drawable.img_video_loading_big))
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnFail(
						this.getResources().getDrawable(
								R.drawable.img_video_loading_big))
				.displayer(new FadeInBitmapDisplayer(70)).build();

		try {
			// The name field shows the video's id.
			name.setText(this.video.getId());

			background.setClickable(true);
			background.setFocusable(true);

			// get(0) throws on an empty list; the outer catch then logs the error, and the
			// visibility updates below are skipped.
			final FPPImage image = this.video.getImages().get(0);
			byte[] bitmap = image.getImage();
			if (bitmap == null) {
				try {
					FingerprintDatabase _db = FingerprintDatabase
							.getR(getContext());
					// Takes the stored image for this video's id hash whose size type is at least
					// FPPSize.of(video type), choosing the lowest ordering.
					Cursor icr = _db.rawQry(
							"SELECT " + "*" + " FROM "
									+ "fingerprint_video_image"
									+ " WHERE "
									+ "video"
									+ " = "
									+ this.video.getId().hashCode()
									+ " AND "
									+ "type"
									+ " >= "
									+ FPPSize.of(this.video.getType())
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

					if (icr != null && !icr.isClosed()) {
						icr.close();
					}

					if (bitmap == null) {
						try {
							il.loadImage(image.getUrl(), dio,
									new SimpleImageLoadingListener() {
										// A failed load is only logged; the background keeps
										// whatever it showed.
										@Override
										public void onLoadingFailed(
												String imageUri, View view,
												FailReason failReason) {
											super.onLoadingFailed(imageUri, view,
													failReason);
											L.fe(getContext(), "",
													"VB : Loaded NOT OK from : "
															+ imageUri
															+ " failed : "
															+ failReason.getType()
																	.name());
										}

										@Override
										public void onLoadingComplete(
												String imageUri, View view,
												final Bitmap loadedImage) {
											super.onLoadingComplete(imageUri, view,
													loadedImage);
											// A tile bound to another video since keeps its picture.
											if (video == _video)
												background.setImageBitmap(loadedImage);

											Watchables
													.runOnBackground(
															getContext(),
															new Runnable() {
																public void run() {

																	try {
																		ByteArrayOutputStream stream = new ByteArrayOutputStream();
																		// Stored as JPEG at quality 100, unlike the category
																		// tile, which stores PNG.
																		loadedImage
																				.compress(
																						Bitmap.CompressFormat.JPEG,
																						100,
																						stream);
																		byte[] bitmap = stream
																				.toByteArray();
																		stream.close();

																		ContentValues cv = new ContentValues();
																		cv.put("image",
																				bitmap);
																		FingerprintDatabase
																				.uOt(getContext(),
																						"fingerprint_video_image",
																						cv,
																						"id"
																								+ "="
																								+ image.getId(),
																						null);

																		// Set only after the database write succeeds, so a
																		// failed write leaves the model without bytes and a
																		// later bind looks again.
																		image.setImage(bitmap); // Main Memory

																	} catch (Exception e) {
																		L.fe(getContext(),
																				"Exception",
																				e);
																	}

																}
															});

										}
									});
						} catch (Exception e) {
							L.fe(getContext(), "Exception", e);
						}
					} else {
						background.setImageBitmap(BitmapFactory.decodeByteArray(
								bitmap, 0, bitmap.length));
					}
				} catch (Exception e1) {
					L.fe(getContext(), "Exception", e1);
				}
			} else {
				background.setImageBitmap(BitmapFactory.decodeByteArray(
						bitmap, 0, bitmap.length));
			}

			// Needed because hideChildren may have hidden the background.
			background.setVisibility(View.VISIBLE);

			favourite.setChecked(this.video.getIsFavourite());

			// In a pack and purchased: favourite shown. In a pack and not purchased: lock shown
			// instead. Not in a pack: favourite shown.
			if (this.video.getInPack()) {
				if (this.video.getIsPurchased()) {
					favourite.setVisibility(View.VISIBLE);
					locked.setVisibility(View.GONE);
				} else {
					favourite.setVisibility(View.GONE);
					locked.setVisibility(View.VISIBLE);
				}
			} else {
				locked.setVisibility(View.GONE);
				favourite.setVisibility(View.VISIBLE);
			}

			if (this.video.getIsFeatured()) {
				featured.setVisibility(View.VISIBLE);
			} else {
				featured.setVisibility(View.GONE);
			}

			this.invalidate();
			this.requestLayout();
		} catch (Exception e) {
			L.fe(getContext(), "Exception", e);
		}
	}
}
