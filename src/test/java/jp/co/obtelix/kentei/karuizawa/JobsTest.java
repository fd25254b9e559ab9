/*
 * Runs each user-facing job end to end, one test apiece: the title listing and caching the drills,
 * a drill's first question, and answering with its marks, sounds and dialogs. It also covers the
 * hint, the result screen, the mistakes list and its detail, and the settings menus with their
 * saved preferences. The last test checks that the drill goes on at the same question after its
 * screen is recreated.
 */
package jp.co.obtelix.kentei.karuizawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One test a job, each driving the screens as a user would. */
public class JobsTest extends DrillHarness {

	/**
	 * True only when the view is shown and holds a BitmapDrawable, so a shown view with no
	 * drawable or another drawable type fails.
	 */
	private static boolean showsBitmap(Activity activity, int id) {
		ImageView view = activity.findViewById(id);
		return view.isShown() && view.getDrawable() instanceof BitmapDrawable;
	}

	private static void tapText(Activity activity, String label) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	@Test
	public void titleListsTheDrillsAndCachesThem() throws Exception {
		KenteiActivity title = startTitle();
		// The waiting toast shown during loading is still the latest toast after the list appears.
		assertEquals(title.getString(R.string.string_waitmsg), ShadowToast.getTextOfLatestToast());
		Button first = title.findViewById(R.id.drillButton1);
		Button second = title.findViewById(R.id.drillButton2);
		assertEquals("軽井沢の歴史", first.getText().toString());
		assertEquals("1", first.getTag());
		assertEquals("軽井沢の自然", second.getText().toString());
		assertTrue(first.isShown() && second.isShown());
		for (int i = 2; i < 30; i++) {
			assertEquals(View.GONE, title.findViewById(R.id.drillButton1 + i).getVisibility());
		}
		// The cache lives under external storage, in the app's package folder, with one subfolder
		// per category.
		File base = new File(Environment.getExternalStorageDirectory(), "data/jp.co.obtelix.kentei.karuizawa/files/karuizawa");
		assertTrue(new File(base, "karuizawa.xml").isFile());
		assertTrue(new File(base, "karuizawa2.xml").isFile());
		String drill = Files.readString(new File(base, "karuizawa1.xml").toPath());
		// In the cached copy, the image attribute names the absolute path of the image saved
		// beside it.
		assertTrue(drill.contains("<text image=\"" + base + "/image1.png\">軽井沢宿があった街道はどれ？</text>"));
		assertTrue(new File(base, "image1.png").isFile());
	}

	@Test
	public void drillShowsItsFirstQuestion() throws Exception {
		// A newline and tab between the text and hint elements must not change the question or
		// hint that is shown.
		serve("karuizawa1.xml", "</text><hint>江戸", "</text>\n\t<hint>江戸");
		KenteiDrillActivity drill = openDrill("1").get();
		assertEquals("軽井沢の歴史", text(drill, R.id.drillTitleTextView));
		assertEquals("第1問目", text(drill, R.id.questionNumber));
		assertEquals("制限時間なし", text(drill, R.id.timeTextView));
		TextView question = drill.findViewById(R.id.questionTextView);
		assertEquals("軽井沢宿があった街道はどれ？", question.getText().toString());
		// With no font choice saved, the question text is 20 pixels at the default density.
		assertEquals(20f, question.getTextSize(), 0.01);
		assertTrue(showsBitmap(drill, R.id.questionImageView));
		assertTrue(showsBitmap(drill, R.id.imageBackground));
		assertEquals("中山道", text(drill, R.id.answerButton1));
		assertEquals("日光街道", text(drill, R.id.answerButton4));
		assertTrue(drill.findViewById(R.id.answerButton4).isShown());
		assertTrue(drill.findViewById(R.id.buttonHint).isShown());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void answersTakeTheHintButtonsTextSizeOnADenseScreen() throws Exception {
		KenteiDrillActivity drill = openDrill("1").get();
		float hint = ((Button) drill.findViewById(R.id.buttonHint)).getTextSize();
		assertEquals(hint, ((Button) drill.findViewById(R.id.answerButton1)).getTextSize(), 0.5);
	}

	@Test
	public void answersMarkPlayAndGoOn() throws Exception {
		KenteiDrillActivity drill = openDrill("1").get();
		// choose does not let the sound end, so the mark and the ng sound can be checked while the
		// sound is still playing; the tapped answer is marked 1 at once.
		Button wrong = choose(drill, false);
		assertEquals(1, ((Answer) wrong.getTag())._user_answer);
		assertTrue(drill.findViewById(R.id.imageViewFailure).isShown());
		assertEquals(sound(R.raw.ng), sounds.get(sounds.size() - 1));
		soundEnds();
		// Once the sound ends the failure mark is hidden, and for a wrong answer the explanation
		// dialog opens; closing it moves to question 2.
		assertFalse(drill.findViewById(R.id.imageViewFailure).isShown());
		assertEquals(drill.getString(R.string.string_explanation), dialogTitle());
		closeDialog();
		assertEquals("第2問目", text(drill, R.id.questionNumber));

		choose(drill, true);
		assertTrue(drill.findViewById(R.id.imageViewPass).isShown());
		assertEquals(sound(R.raw.ok), sounds.get(sounds.size() - 1));
		// A right answer opens no new dialog: the latest dialog stays the one from question 1, and
		// question 3 follows straight after the sound.
		Dialog explanation = ShadowDialog.getLatestDialog();
		soundEnds();
		assertEquals(explanation, ShadowDialog.getLatestDialog());
		assertEquals("第3問目", text(drill, R.id.questionNumber));
	}

	@Test
	public void hintButtonShowsTheHint() throws Exception {
		KenteiDrillActivity drill = openDrill("1").get();
		drill.findViewById(R.id.buttonHint).performClick();
		WebView page = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.webView);
		assertEquals("Hint", dialogTitle());
		assertEquals("江戸と京を山側で結ぶ街道です。", shadowOf(page).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void resultShowsScoreAndGoal() throws Exception {
		// A newline before the url element must not stop the reference button from getting its
		// address.
		serve("karuizawa1.xml", "</text><url>", "</text>\n<url>");
		KenteiDrillActivity drill = openDrill("1").get();
		for (int i = 0; i < 3; i++) {
			answer(drill, true);
		}
		// All three right gives 100 points, plays the fanfare and hides the mistakes list button,
		// since there are no mistakes.
		assertEquals("3問中3問正解", text(drill, R.id.textPassCount));
		assertEquals("100点", text(drill, R.id.textScore));
		assertTrue(text(drill, R.id.textGoalTitle).startsWith("軽井沢博士 所要時間"));
		assertEquals("すばらしい成績です。", text(drill, R.id.textGoalDesc));
		assertTrue(showsBitmap(drill, R.id.imageBackground));
		assertTrue(sounds.contains(sound(R.raw.fanfare)));
		assertEquals(View.GONE, drill.findViewById(R.id.buttonMatigaiItiran).getVisibility());

		// The reference button starts a view intent for the drill's http address, and the go-title
		// button finishes the drill screen.
		drill.findViewById(R.id.buttonReferenceUrl).performClick();
		Intent view = nextIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://drill.example/info/history.html", view.getDataString());
		tapText(drill, drill.getString(R.string.string_goTitle));
		assertTrue(drill.isFinishing());
	}

	@Test
	public void mistakesListLeadsToTheMistakeDetail() throws Exception {
		// With exMode saved as 1 for drill 1, answers open no dialog, as the null latest dialog
		// after three answers shows.
		RuntimeEnvironment.getApplication().getSharedPreferences("PreferencesEx", Context.MODE_PRIVATE)
				.edit().putInt("Spochan:1:exMode", 1).commit();
		KenteiDrillActivity drill = openDrill("1").get();
		answer(drill, false);
		answer(drill, false);
		answer(drill, true);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("3問中1問正解", text(drill, R.id.textPassCount));
		drill.findViewById(R.id.buttonMatigaiItiran).performClick();

		DrillMatigaiListActivity list = Robolectric.buildActivity(DrillMatigaiListActivity.class, nextIntent()).setup().get();
		ListView items = list.findViewById(R.id.listView1);
		// The list holds one row per wrong answer, for questions 1 and 2, in order.
		assertEquals(2, items.getCount());
		assertEquals("宿場町", items.getItemAtPosition(0));
		assertEquals("避暑地", items.getItemAtPosition(1));
		items.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();

		Intent detailIntent = nextIntent();
		DrillMatigaiSyousaiActivity detail = Robolectric.buildActivity(DrillMatigaiSyousaiActivity.class, detailIntent).setup().get();
		assertEquals("軽井沢の歴史", text(detail, R.id.drillTitleTextView));
		assertEquals("第2問目", text(detail, R.id.questionNumber));
		assertEquals("避暑地", text(detail, R.id.questionTextView));
		assertTrue(showsBitmap(detail, R.id.questionImageView));
		// In the detail, the right answer carries the seikai string, the user's answer carries the
		// youanswer string, and the other answers carry neither.
		assertEquals("イギリス " + detail.getString(R.string.string_seikai), text(detail, R.id.answerButton1));
		assertEquals("フランス " + detail.getString(R.string.string_youanswer), text(detail, R.id.answerButton2));
		assertEquals("アメリカ", text(detail, R.id.answerButton3));
		assertTrue(detail.findViewById(R.id.buttonHint).isShown());
		// Tapping the right answer opens the explanation; the detail finishes only when that
		// dialog is closed.
		detail.findViewById(R.id.answerButton1).performClick();
		assertEquals(detail.getString(R.string.string_explanation), dialogTitle());
		assertFalse(detail.isFinishing());
		closeDialog();
		assertTrue(detail.isFinishing());

		// When the detail is built again from the same intent, a tap on the user's own answer
		// finishes it at once and returns the youanswer string under EXPLANATION.
		detail = Robolectric.buildActivity(DrillMatigaiSyousaiActivity.class, detailIntent).setup().get();
		detail.findViewById(R.id.answerButton2).performClick();
		assertTrue(detail.isFinishing());
		assertEquals(detail.getString(R.string.string_youanswer), shadowOf(detail).getResultIntent().getStringExtra("EXPLANATION"));
	}

	@Test
	public void menusKeepTheChoices() throws Exception {
		KenteiActivity title = startTitle();
		// Menu item 1 on the title opens the volume choice. radio0 sets the music stream to 75% of
		// its maximum, truncated, so a maximum of 15 gives 11, and the dialog then closes.
		shadowOf(title).clickMenuItem(1);
		((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.radio0)).performClick();
		AudioManager audio = (AudioManager) title.getSystemService(Context.AUDIO_SERVICE);
		int loud = (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.75);
		assertEquals(loud, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(title).clickMenuItem(2);
		assertEquals("About", dialogTitle());

		KenteiDrillActivity drill = openDrill(title, "1").get();
		// On the drill screen, menu item 2 picks the font size, with radio2 giving 15, and item 3
		// picks exMode, with radio1 giving 1.
		shadowOf(drill).clickMenuItem(2);
		((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.radio2)).performClick();
		assertEquals(15f, ((TextView) drill.findViewById(R.id.questionTextView)).getTextSize(), 0.01);
		shadowOf(drill).clickMenuItem(3);
		((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.radio1)).performClick();
		SharedPreferences pref = drill.getSharedPreferences("PreferencesEx", Context.MODE_PRIVATE);
		assertEquals(loud, pref.getInt("Spochan:volume", -1));
		assertEquals(15, pref.getInt("Spochan:font", -1));
		assertEquals(1, pref.getInt("Spochan:1:exMode", -1));
	}

	@Test
	public void rotationGoesOnAtTheSameQuestion() throws Exception {
		ActivityController<KenteiDrillActivity> controller = openDrill("1");
		answer(controller.get(), true);
		// recreate takes the activity through destroy and a new create, as a rotation does, and
		// the drill must resume at question 2.
		controller.recreate();
		KenteiDrillActivity drill = controller.get();
		assertEquals("第2問目", text(drill, R.id.questionNumber));
		assertEquals("軽井沢を避暑地として広めたのはどの国の宣教師？", text(drill, R.id.questionTextView));
		answer(drill, true);
		assertEquals("第3問目", text(drill, R.id.questionNumber));
		// Exactly one receiver for DRILLMATIGAI_LIST_RETURN must remain after the screen was
		// created twice.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("DRILLMATIGAI_LIST_RETURN")).size());
	}
}
