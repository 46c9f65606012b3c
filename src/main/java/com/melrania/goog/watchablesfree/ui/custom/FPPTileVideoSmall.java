/*
 * Binds one video to a small tile, filling it the same way as the medium tile but with the small
 * layout and placeholder. The constructor inflates the layout, finds the children and attaches
 * handlers that route taps to the VideoLink callback and persist favourite changes. initilize
 * looks for the picture in memory, then in the database, then over the network. A download is
 * written back so later binds skip the network. It also sets which of the lock, favourite and
 * featured views show.
 */
package com.melrania.goog.watchablesfree.ui.custom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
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

public class FPPTileVideoSmall extends FPPTileVideo {
    public FPPTileVideoSmall(Context context) {
        this(context, null);
    }

    /**
     * Attaching the inflated small layout to this view lets the findViewById calls below resolve
     * against it.
     */
    public FPPTileVideoSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fpp_tile_video_small, this, true);
        background = (ImageView) findViewById(R.id.background);
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The unlock path needs the video to be both in a pack and unpurchased. Every
                // other case opens the video through onVideoClicked.
                if (video.getInPack() && !video.getIsPurchased()) {
                    link.onVideoUnlockAllow(video);
                } else {
                    link.onVideoClicked(video.getId(), video.getCategory());
                }
            }
        });
        favourite = (FPPVideoFavourite) findViewById(R.id.favourite);
        favourite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, final boolean isChecked) {
                // The flag is set on the model synchronously, and only the is_favourite column
                // write is pushed to a background thread.
                video.setIsFavourite(isChecked);
                // The id is taken now, as the tile may show another video when the write runs.
                final String id = video.getId();
                Watchables.runOnBackground(getContext(), new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ContentValues conV = new ContentValues();
                            conV.put("is_favourite", isChecked);
                            // The escaped id matches the fingerprint_video row by its string id.
                            // Exceptions are logged and not rethrown, so the checkbox and model
                            // stay as toggled.
                            FingerprintDatabase.uOt(getContext(), "fingerprint_video", conV, "id=" + DatabaseUtils.sqlEscapeString(id), null);
                        } catch (Exception e) {
                            L.fe(getContext(), "Exception", e);
                        }
                    }
                });
            }
        });
        locked = (ImageView) findViewById(R.id.locked);
        name = (TextView) findViewById(R.id.name);
        featured = (ImageView) findViewById(R.id.featured);
    }

    /**
     * The name view is left as it is; only the image views are hidden.
     */
    @Override
    public void hideChildren() {
        background.setVisibility(View.GONE);
        favourite.setVisibility(View.GONE);
        locked.setVisibility(View.GONE);
        featured.setVisibility(View.GONE);
    }

    /**
     * The handlers and the load callback read video and link, so they are set before anything
     * else. One try around the body turns any failure into a log entry.
     */
    @Override
    public void initilize(final FPPVideo _video, final VideoLink _link) {
        video = _video;
        link = _link;
        final ImageLoader imageLoader = ImageLoader.getInstance();
        // The small loading drawable stands in while loading and on failure. Decodes are
        // subsampled by integer steps, use RGB_565 (half the memory of ARGB_8888) and fade in over
        // 70 ms.
        final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(getResources().getDrawable(R.drawable.img_video_loading_small))
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnFail(getResources().getDrawable(R.drawable.img_video_loading_small))
                .displayer(new FadeInBitmapDisplayer(70))
                .build();
        try {
            name.setText(video.getId());
            background.setClickable(true);
            background.setFocusable(true);

            // An exception from taking the first image is caught by the outer try, so the lock,
            // favourite and featured views stay as they were.
            final FPPImage image = video.getImages().get(0);
            byte[] bitmap = image.getImage();
            if (bitmap == null) {
                try {
                    FingerprintDatabase _db = FingerprintDatabase.getR(getContext());
                    StringBuilder qry = new StringBuilder();
                    // The video column holds the id's hashCode, so id "abc" becomes video = 96354.
                    // The type filter admits sizes of at least FPPSize.of the video's type, and
                    // ordering with LIMIT 1 picks the first such row.
                    qry.append("SELECT * FROM ")
                            .append("fingerprint_video_image")
                            .append(" WHERE ")
                            .append("video")
                            .append(" = ")
                            .append(video.getId().hashCode())
                            .append(" AND ")
                            .append("type")
                            .append(" >= ")
                            .append(FPPSize.of(video.getType()))
                            .append(" ORDER BY ")
                            .append("ordering")
                            .append(" LIMIT 1");

                    Cursor cursor = _db.rawQry(qry.toString(), null);
                    // With no matching row, bitmap stays null and the network branch runs.
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        bitmap = cursor.getBlob(cursor.getColumnIndexOrThrow("image"));
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    // A blob from the table is decoded for display but not kept on the image
                    // object, so the next bind reads the table again.
                    if (bitmap != null) {
                        background.setImageBitmap(BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length));
                    } else {
                        try {
                            // This branch runs only when neither memory nor table holds bytes.
                            // Failures are logged with the URL and the failure type.
                            imageLoader.loadImage(image.getUrl(), displayOptions, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    super.onLoadingFailed(imageUri, view, failReason);
                                    L.fe(getContext(), "", "VS : Loaded NOT OK from : " + imageUri + " failed : " + failReason.getType().name());
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                    // A tile bound to another video since keeps its picture.
                                    if (video == _video)
                                        background.setImageBitmap(loadedImage);
                                    // JPEG at quality 100 is encoded on a background thread,
                                    // written to the row matching the image id, and only then set
                                    // on the image object.
                                    Watchables.runOnBackground(getContext(), new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                                byte[] bitmap = baos.toByteArray();
                                                baos.close();
                                                ContentValues conV = new ContentValues();
                                                conV.put("image", bitmap);
                                                FingerprintDatabase.uOt(getContext(), "fingerprint_video_image", conV, "id=" + image.getId(), null);
                                                image.setImage(bitmap);
                                            } catch (Exception e) {
                                                // Because setImage follows the update, a failure
                                                // logged here leaves the image without bytes, and
                                                // the next bind tries again.
                                                L.fe(getContext(), "Exception", e);
                                            }
                                        }
                                    });
                                }
                            });
                        } catch (Exception e) {
                            L.fe(getContext(), "Exception", e);
                        }
                    }
                } catch (Exception e) {
                    L.fe(getContext(), "Exception", e);
                }
            } else {
                background.setImageBitmap(BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length));
            }
            background.setVisibility(View.VISIBLE);
            // Runs after the new video is assigned, so the toggle reflects the video now bound.
            favourite.setChecked(video.getIsFavourite());

            // The lock and the favourite toggle are never shown together: locked only for an
            // unpurchased pack video, and the toggle otherwise.
            if (video.getInPack()) {
                if (video.getIsPurchased()) {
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
            // The badge is reset on every bind so a recycled tile drops a stale one.
            if (video.getIsFeatured()) {
                featured.setVisibility(View.VISIBLE);
            } else {
                featured.setVisibility(View.GONE);
            }
            invalidate();
            requestLayout();
        } catch (Exception e) {
            L.fe(getContext(), "Exception", e);
        }
    }
}
