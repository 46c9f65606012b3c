/*
 * Binds one video to a medium-sized tile. The constructor inflates the medium layout, finds the
 * child views and wires a click handler and a favourite toggle; initilize then fills the tile for
 * a given video and callback. The picture comes from the bytes already held on the video's first
 * image, else from the fingerprint_video_image table, else from that image's URL through Universal
 * Image Loader. A downloaded picture is then stored back in both the table and the image object.
 * Both handlers read the video and link that initilize stores, so it has to run before the tile is
 * tapped or toggled.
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

public class FPPTileVideoMedium extends FPPTileVideo {
    public FPPTileVideoMedium(Context context) {
        this(context, null);
    }

    /**
     * Inflates R.layout.fpp_tile_video_medium with this view as the attached parent, so the
     * findViewById lookups below search the children just added.
     */
    public FPPTileVideoMedium(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fpp_tile_video_medium, this, true);
        background = (ImageView) findViewById(R.id.background);
        // A locked video, one in a pack that is not yet purchased, goes to the unlock callback as
        // a whole object. Any other video, including one in a purchased pack, opens by id and
        // category.
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                // The model changes at once on the UI thread, so a later bind of the same object
                // shows the new state even before the background write finishes.
                video.setIsFavourite(isChecked);
                // The id is taken now, as the tile may show another video when the write runs.
                final String id = video.getId();
                Watchables.runOnBackground(getContext(), new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ContentValues conV = new ContentValues();
                            conV.put("is_favourite", isChecked);
                            // The id is a string, so it is quoted with sqlEscapeString. If the
                            // update throws, it is only logged, and the in-memory flag stays
                            // changed while the stored one does not.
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
     * Hides every image child but leaves the name text untouched.
     */
    @Override
    public void hideChildren() {
        background.setVisibility(View.GONE);
        favourite.setVisibility(View.GONE);
        locked.setVisibility(View.GONE);
        featured.setVisibility(View.GONE);
    }

    /**
     * The fields are assigned first because the click, favourite and download callbacks all read
     * them. Everything after runs in one try, so an exception is logged rather than thrown to the
     * caller.
     */
    @Override
    public void initilize(final FPPVideo _video, final VideoLink _link) {
        video = _video;
        link = _link;
        final ImageLoader imageLoader = ImageLoader.getInstance();
        // The same drawable serves as loading and failure placeholder. IN_SAMPLE_INT subsamples
        // the decode by a whole-number factor, RGB_565 takes two bytes per pixel instead of four,
        // and images fade in over 70 ms.
        final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(getResources().getDrawable(R.drawable.img_video_loading_medium))
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnFail(getResources().getDrawable(R.drawable.img_video_loading_medium))
                .displayer(new FadeInBitmapDisplayer(70))
                .build();
        try {
            name.setText(video.getId());
            background.setClickable(true);
            background.setFocusable(true);

            // Only the first image is used. If taking it throws, the outer catch logs the error
            // and the visibility setup below never runs.
            final FPPImage image = video.getImages().get(0);
            byte[] bitmap = image.getImage();
            if (bitmap == null) {
                try {
                    FingerprintDatabase _db = FingerprintDatabase.getR(getContext());
                    StringBuilder qry = new StringBuilder();
                    // Rows are keyed by the hash code of the video id, not the id itself: for id
                    // "abc" the clause reads video = 96354. Only rows whose type is at least
                    // FPPSize.of the video's type qualify, and the lowest ordering wins.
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
                    // Both getCount and moveToFirst must succeed before the blob is read. An empty
                    // result leaves bitmap null, and the code falls through to the download.
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        bitmap = cursor.getBlob(cursor.getColumnIndexOrThrow("image"));
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    // Bytes read from the table are not copied into the image object, so each bind
                    // of this video queries the table again.
                    if (bitmap != null) {
                        background.setImageBitmap(BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length));
                    } else {
                        try {
                            imageLoader.loadImage(image.getUrl(), displayOptions, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    super.onLoadingFailed(imageUri, view, failReason);
                                    L.fe(getContext(), "", "VM : Loaded NOT OK from : " + imageUri + " failed : " + failReason.getType().name());
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                    // A tile bound to another video since keeps its picture.
                                    if (video == _video)
                                        background.setImageBitmap(loadedImage);
                                    // Compression and the update run off the UI thread. The bytes
                                    // go into the image object only after the update returns, so a
                                    // failed write leaves it null and the next bind downloads
                                    // again.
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
            favourite.setChecked(video.getIsFavourite());

            // A video in an unpurchased pack shows the lock and hides the toggle. A purchased
            // video, or one outside any pack, shows the toggle and hides the lock.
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
            // The badge is set on every bind, so a reused tile never keeps the previous video's
            // badge.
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
