/*
 * Checks scoring and the dialogs that follow answers on drills 1 and 2. Drill 1 asks three
 * questions and picks its goal from the score. Drill 2 keeps a question until it is answered right
 * and does not count it as right.
 */
package jp.co.obtelix.kentei.karuizawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Scoring, goals, and the dialogs that follow an answer. */
public class ScoringTest extends DrillHarness {

	@Test
	public void qmaxLimitsTheQuestionsAndTheFirstGoalReachedWins() throws Exception {
		KenteiDrillActivity drill = openDrill("1").get();
		answer(drill, false);
		closeDialog();
		answer(drill, true);
		answer(drill, true);
		assertEquals("3問中2問正解", text(drill, R.id.textPassCount));
		// Two of three right gives 66 points, which is 2/3 of 100 truncated; this goal shows no
		// reference button and plays no fanfare.
		assertEquals("66点", text(drill, R.id.textScore));
		assertTrue(text(drill, R.id.textGoalTitle).startsWith("軽井沢通 "));
		assertEquals(View.GONE, drill.findViewById(R.id.buttonReferenceUrl).getVisibility());
		assertFalse(sounds.contains(sound(R.raw.fanfare)));
	}

	@Test
	public void dtype1RepeatsAQuestionUntilRightAndScoresItZero() throws Exception {
		KenteiDrillActivity drill = openDrill("2").get();
		for (int q = 1; q <= 2; q++) {
			String question = text(drill, R.id.questionTextView);
			// In drill 2 the hint button is hidden, and a wrong answer opens the hint dialog and
			// keeps the same question.
			assertEquals(View.GONE, drill.findViewById(R.id.buttonHint).getVisibility());
			answer(drill, false);
			assertEquals(drill.getString(R.string.string_hint), dialogTitle());
			closeDialog();
			assertEquals("第" + q + "問目", text(drill, R.id.questionNumber));
			assertEquals(question, text(drill, R.id.questionTextView));
			answer(drill, true);
			assertEquals(drill.getString(R.string.string_explanation), dialogTitle());
			closeDialog();
		}
		assertEquals("2問中0問正解", text(drill, R.id.textPassCount));
		assertEquals("0点", text(drill, R.id.textScore));
		// With no right answers at all, the score is 0 and a toast is shown in place of a goal.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("該当する判定結果が得られませんでした。"));
	}
}
