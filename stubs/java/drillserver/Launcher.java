/*
 * Stand-in for the device's launcher: starts the app as Android does, under Robolectric (the app's
 * host here), against the stand-in drill server. It opens the manifest's launcher activity, lets its
 * loader finish, prints the title of each visible drill button and saves a screenshot of the title
 * screen as target/title.png. A start, not a test: mvn test does not run it (see README).
 */
package drillserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		DrillServer server = new DrillServer(new File("stubs/data"));
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity title = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		View progress = title.findViewById(title.getResources().getIdentifier("relativeLayoutProgress", "id", context.getPackageName()));
		// A device launcher does not wait; this polls up to 300 × 50 ms (15 s) for the loader.
		for (int i = 0; i < 300 && progress.getVisibility() == View.VISIBLE && !title.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		View root = title.getWindow().getDecorView();
		for (View v : root.getTouchables()) {
			if (v instanceof Button && v.isShown()) {
				System.out.println(((Button) v).getText());
			}
		}
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/title.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		server.stop();
	}
}
