/*
 * Tests BitmapLoader's four sources (a file, a resource, a URL and raw bytes), its scaling of
 * images larger than the screen, and whether FPPImage and FPPPackImage read a bundled asset.
 */
package com.melrania.goog.watchablesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.melrania.goog.watchablesfree.framework.util.BitmapLoader;
import com.melrania.goog.watchablesfree.model.FPPImage;
import com.melrania.goog.watchablesfree.model.FPPPackImage;
import com.melrania.goog.watchablesfree.model.FPPSize;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** BitmapLoader, and image records made from bundled assets. */
@RunWith(RobolectricTestRunner.class)
public class BitmapTest {

	@Test
	public void bitmapsLoadFromAFileAResourceAUrlAndBytes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Run.fresh();
		// The stub PNG, read relative to the working directory, is 320 by 180 pixels.
		byte[] png = Files.readAllBytes(Paths.get("stubs/server/images/animals.png"));
		File file = new File(app.getCacheDir(), "animals.png");
		Files.write(file.toPath(), png);

		Bitmap fromFile = BitmapLoader.loadBitmapFromFile(app, file.getPath());
		assertEquals(320, fromFile.getWidth());
		assertEquals(180, fromFile.getHeight());
		assertNotNull(BitmapLoader.loadBitmapFromAssets(app, R.drawable.img_video_loading_big));
		// The URL form fetches from the feed server; an unparsable URL gives null rather than an
		// exception.
		assertEquals(320, BitmapLoader.loadBitmapFromUrl(app, Watchables.Request.SERVER + "images/animals.png").getWidth());
		assertNull(BitmapLoader.loadBitmapFromUrl(app, "not a url"));
		// The bytes are decoded at their own size here, so the height stays 180.
		assertEquals(180, BitmapLoader.conditionBitmap(app, png, 1).getHeight());
	}

	/** On the start's screen, decoded as the start decodes. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w900dp-h540dp-land-mdpi")
	public void anImageLargerThanTheScreenComesBackScaledFromAFileOrBytes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The 2400 by 1600 image is larger than the 900 by 540 dp screen; at mdpi one dp is one
		// pixel.
		Bitmap.createBitmap(2400, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		File file = new File(app.getCacheDir(), "large.png");
		Files.write(file.toPath(), out.toByteArray());

		// 1600 / 540 rounds to 3.
		assertEquals(800, BitmapLoader.loadBitmapFromFile(app, file.getPath()).getWidth());
		// Bytes are scaled like the file: 2400 / 3 = 800.
		assertEquals(800, BitmapLoader.conditionBitmap(app, out.toByteArray(), 1).getWidth());
	}

	@Test
	public void imageRecordsReadTheirBundledAssetOrStayEmpty() {
		Application app = RuntimeEnvironment.getApplication();
		// The last argument asks for the asset to be read. False leaves the image null even when
		// the asset exists, and a missing asset also gives null.
		FPPImage image = new FPPImage(app, 1, 2, 0, FPPSize.Size.SMALL, "stub/img_video_small.png", true);
		assertTrue(image.getImage().length > 0);
		assertNull(new FPPImage(app, 1, 2, 0, FPPSize.Size.SMALL, "stub/missing.png", true).getImage());
		assertNull(new FPPImage(app, 1, 2, 0, FPPSize.Size.SMALL, "stub/img_video_small.png", false).getImage());

		// FPPPackImage follows the same rule: bytes when the asset exists, null when it does not.
		FPPPackImage pack = new FPPPackImage(app, 3, 1, "stub/img_category_new.png", true);
		assertTrue(pack.getImage().length > 0);
		assertNull(new FPPPackImage(app, 3, 1, "stub/missing.png", true).getImage());
	}
}
