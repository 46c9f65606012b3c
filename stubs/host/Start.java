/*
 * The app's host here: Robolectric stands in for the device. This starts the feed server stand-in,
 * then the launcher activity from the manifest, follows every activity it starts, lets each run
 * until its work is done, prints what each screen shows and saves a PNG of it under
 * target/screens/. Run it with the README's start command.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import feedserver.FeedServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h540dp-land-mdpi")
public class Start {

	@Test
	public void start() throws Exception {
		FeedServer.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		Intent next = launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		while (next != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(type, next).setup().get();
			String name = type.getSimpleName();
			show(activity, name);
			settle(activity, 30000);
			if (!activity.isFinishing()) {
				show(activity, name);
			}
			next = shadowOf(activity).getNextStartedActivity();
			if (next == null && name.equals("Main")) {
				int drawer = activity.getResources().getIdentifier("main", "id", activity.getPackageName());
				((android.support.v4.widget.DrawerLayout) activity.findViewById(drawer)).openDrawer(Gravity.RIGHT);
				settle(activity, 3000);
				show(activity, "Main-drawer");
			}
		}
		FeedServer.stop();
	}

	/** Runs the main looper, its clock moving, while the app's threads work, until the texts settle. */
	private static void settle(Activity activity, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		String last = "";
		int same = 0;
		while (System.currentTimeMillis() < end && same < 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			StringBuilder now = new StringBuilder();
			texts(activity.getWindow().getDecorView(), now);
			same = now.toString().equals(last) ? same + 1 : 0;
			last = now.toString();
			Thread.sleep(100);
		}
	}

	private static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		StringBuilder text = new StringBuilder();
		texts(root, text);
		System.out.println("== " + name + (activity.isFinishing() ? " (finishing)" : "") + " ==");
		System.out.println(text.length() == 0 ? "  (no text)" : text);
		if (root.getWidth() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  saved " + file.getPath());
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
