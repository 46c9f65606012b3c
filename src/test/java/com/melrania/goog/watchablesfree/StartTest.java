package com.melrania.goog.watchablesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.melrania.goog.watchablesfree.ui.Login;
import com.melrania.goog.watchablesfree.ui.Main;
import com.melrania.goog.watchablesfree.ui.Splash;

import feedserver.FeedServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void server() throws Exception {
		FeedServer.start();
		org.robolectric.shadows.ShadowLog.stream = System.out;
	}

	@Test
	public void splashOpensLoginWhichOpensMainWithTheGallery() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Run.until(() -> splash.isFinishing());
		Intent login = shadowOf(splash).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());

		Login loginActivity = Robolectric.buildActivity(Login.class, login).setup().get();
		Intent main = shadowOf(loginActivity).getNextStartedActivity();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertTrue(loginActivity.isFinishing());

		Main mainActivity = Robolectric.buildActivity(Main.class, main).setup().get();
		Run.until(() -> {
			View gallery = mainActivity.findViewById(R.id.gallery);
			return gallery != null && gallery.getVisibility() == View.VISIBLE
					&& ((ListView) gallery).getAdapter().getCount() > 1;
		});
	}
}
