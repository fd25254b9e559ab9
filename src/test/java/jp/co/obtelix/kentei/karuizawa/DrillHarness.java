/*
 * Base for the Robolectric tests. Before each test it copies stubs/data into a fresh temporary
 * folder, starts DrillServer on that folder and records the source of each sound the media players
 * load; after each test it stops the server. The helpers start the title and drill screens, edit
 * served files, tap answers, let sounds end and close dialogs. They advance the main looper while
 * background loading runs in real time.
 */
package jp.co.obtelix.kentei.karuizawa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import drillserver.DrillServer;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Drives the app as a user would, against the stand-in drill server serving a copy of stubs/data. */
@RunWith(RobolectricTestRunner.class)
public abstract class DrillHarness {
	protected File data;
	protected DrillServer server;
	protected final List<DataSource> sounds = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		data = Files.createTempDirectory("drill").toFile();
		Path stubs = new File("stubs/data").toPath();
		try (Stream<Path> files = Files.walk(stubs)) {
			// Files.walk yields the stubs folder first, which resolves to data itself and is
			// skipped because it exists. It yields each folder before its contents, so folders are
			// made before their files are copied into them.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = data.toPath().resolve(stubs.relativize(p));
				if (!Files.exists(to)) {
					Files.copy(p, to);
				}
			}
		}
		server = new DrillServer(data);
		// The host's part: the player gets media info, and completes when the looper's clock moves on.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sounds.add(source);
			// Each sound lasts 200 ms with no preparation delay, so idling 300 ms in soundEnds
			// lets its completion fire.
			return new ShadowMediaPlayer.MediaInfo(200, 0);
		});
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Replaces text in a file the server sends. */
	protected void serve(String file, String from, String to) throws Exception {
		Path p = new File(data, file).toPath();
		// String.replace swaps every occurrence; when from is absent, the file is written back
		// unchanged.
		Files.writeString(p, Files.readString(p).replace(from, to));
	}

	protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Runs up to 500 rounds, each sleeping 20 ms for background threads and advancing the
		// looper clock 20 ms, so about 10 seconds pass before the final check fails with "timed
		// out".
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	protected KenteiActivity startTitle() throws InterruptedException {
		KenteiActivity title = Robolectric.buildActivity(KenteiActivity.class).setup().get();
		View overlay = title.findViewById(R.id.relativeLayoutProgress);
		// Waits for the progress overlay to go, or for the title to finish, as it does on a load
		// error.
		idleUntil(() -> overlay.getVisibility() == View.GONE || title.isFinishing());
		return title;
	}

	/**
	 * Each call takes the next started intent off the queue, so a second call does not return the
	 * same one.
	 */
	protected static Intent nextIntent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Taps the title's button of drill id, and opens the drill screen it asks for. */
	protected ActivityController<KenteiDrillActivity> openDrill(KenteiActivity title, String id) throws InterruptedException {
		// The 30 drill button ids are taken as consecutive from drillButton1. A click on the
		// button tagged with id starts the drill screen, and the intent it starts is used to build
		// that screen.
		for (int i = 0; i < 30; i++) {
			View button = title.findViewById(R.id.drillButton1 + i);
			if (id.equals(button.getTag())) {
				button.performClick();
			}
		}
		ActivityController<KenteiDrillActivity> drill = Robolectric.buildActivity(KenteiDrillActivity.class, nextIntent()).setup();
		idleUntil(() -> text(drill.get(), R.id.questionNumber).length() > 0);
		return drill;
	}

	protected ActivityController<KenteiDrillActivity> openDrill(String id) throws InterruptedException {
		return openDrill(startTitle(), id);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps a shown answer that is right or wrong, without letting its sound end. */
	protected static Button choose(Activity drill, boolean right) {
		for (int id : new int[] {R.id.answerButton1, R.id.answerButton2, R.id.answerButton3, R.id.answerButton4}) {
			Button button = drill.findViewById(id);
			// The tag holds the button's Answer, and a value above 0 counts as right, so "1" is
			// right and "0" is wrong.
			if (button.isShown() && Double.parseDouble(((Answer) button.getTag())._value) > 0 == right) {
				button.performClick();
				return button;
			}
		}
		throw new AssertionError("no such answer");
	}

	protected static void soundEnds() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	protected static void answer(Activity drill, boolean right) {
		choose(drill, right);
		soundEnds();
	}

	protected static void closeDialog() {
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	protected static DataSource sound(int raw) {
		return DataSource.toDataSource("android.resource://jp.co.obtelix.kentei.karuizawa/" + raw);
	}
}
