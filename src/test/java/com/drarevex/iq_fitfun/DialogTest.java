/*
 * Robolectric tests of the game's three dialogs, driven by real clicks on answers, the embedded
 * menu and dialog views. Each test starts the activity at a difficulty, plays or marks puzzles,
 * and reads texts, the pie renderer's fields, the list adapter and the stored preferences. The
 * progress helper opens the progress dialog through the menu, and rateAt sets the puzzle counter
 * and re-renders to see whether the rating prompt appears. The puzzle states live in
 * PuzzleGenerator and the edition in IQFitFun.version_lite, both static, which the tests change
 * directly.
 */
package com.drarevex.iq_fitfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogTest extends GameTestBase {

	@Test
	public void gameProgressShowsFiguresListAndOpensARow() {
		IQFitFun game = start(R.id.difficulty_easy);
		PuzzleTest.answer(game, game.mMainView.mCurrentPuzzle, true).performClick();
		// Waiting lets the game move on to the next puzzle before the second, wrong answer.
		idle(3000);
		PuzzleTest.answer(game, game.mMainView.mCurrentPuzzle, false).performClick();
		Puzzle left = game.mMainView.mCurrentPuzzle;

		Dialog dialog = progress(game);
		// With 15 free puzzles in the data: 1 solved, 1 failed and 13 new, 100 / 15 = 6.67 shown
		// as 6.7 %, and 2 of 15 played.
		assertEquals("1", GameTest.text(game, dialog, R.id.gameprogress_legendValueSolved));
		assertEquals("1", GameTest.text(game, dialog, R.id.gameprogress_legendValueWrong));
		assertEquals("13", GameTest.text(game, dialog, R.id.gameprogress_legendValueNew));
		assertEquals(game.getString(R.string.solved_puzzles) + ": 6.7 %", GameTest.text(game, dialog, R.id.gameprogress_solved_ratio));
		assertEquals(game.getString(R.string.played_puzzles) + ": 2 / 15", GameTest.text(game, dialog, R.id.gameprogress_played_puzzles));
		GLPieChartRenderer pie = ((GLPieChartView) dialog.findViewById(R.id.gameprogress_chart)).mRenderer;
		// The renderer holds cumulative bounds, so the failed sector ends at 2/15; all three
		// sectors are non-empty, so all three buffers exist.
		assertEquals(1 / 15f, pie.ratioSection1, 1e-6f);
		assertEquals(2 / 15f, pie.ratioSection2, 1e-6f);
		assertEquals(3, Arrays.stream(pie.mSections).filter(Objects::nonNull).count());
		ListView list = (ListView) dialog.findViewById(R.id.gameprogress_puzzlelist);
		// The list has one row for every puzzle, locked premium ones included.
		assertEquals(puzzles().size(), list.getAdapter().getCount());

		// a playable row opens its puzzle; once answered the game goes back
		Puzzle picked = puzzles().get(puzzles().size() - 2);
		list.getAdapter().getView(puzzles().size() - 2, null, list).performClick();
		// Opening a row closes the dialog and drops its view, so updateGameProgress cannot run on
		// a closed dialog.
		assertFalse(dialog.isShowing());
		assertNull(game.mGameprogressView);
		assertSame(picked, game.mMainView.mCurrentPuzzle);
		frame(game);
		PuzzleTest.answer(game, picked, true).performClick();
		idle(3000);
		// After the picked puzzle is answered, the game returns to the puzzle it left.
		assertSame(left, game.mMainView.mCurrentPuzzle);

		// each opening shows the figures of that moment
		dialog = progress(game);
		// The count is now 2, so the figures are rebuilt on each show and not only when the dialog
		// is created.
		assertEquals("2", GameTest.text(game, dialog, R.id.gameprogress_legendValueSolved));
	}

	@Test
	public void lockedRowShowsItsBuyLabelOnlyInLite() {
		IQFitFun game = start(R.id.difficulty_easy);
		Puzzle current = game.mMainView.mCurrentPuzzle;
		ListView list = (ListView) progress(game).findViewById(R.id.gameprogress_puzzlelist);
		int locked = 0;
		// Finds the first premium puzzle; the data must hold at least one.
		while (!puzzles().get(locked).premium) {
			locked++;
		}
		View row = list.getAdapter().getView(locked, null, list);
		assertEquals(game.getString(R.string.locked), ((TextView) row.findViewById(R.id.puzzleDetailStatus)).getText().toString());
		// Tapping a locked row animates its buy label and leaves the current puzzle as it was.
		row.performClick();
		assertNotNull(row.findViewById(R.id.buy_full_version).getAnimation());
		assertSame(current, game.mMainView.mCurrentPuzzle);

		// The adapter reads the static flag when getView runs, so the same row now shows as
		// unplayed.
		IQFitFun.version_lite = false;
		row = list.getAdapter().getView(locked, null, list);
		assertEquals(game.getString(R.string.unplayed), ((TextView) row.findViewById(R.id.puzzleDetailStatus)).getText().toString());
	}

	@Test
	public void resetSetsEveryStateBack() {
		IQFitFun game = start(R.id.difficulty_easy);
		PuzzleTest.answer(game, game.mMainView.mCurrentPuzzle, false).performClick();
		Dialog dialog = progress(game);
		assertEquals("1", GameTest.text(game, dialog, R.id.gameprogress_legendValueWrong));
		dialog.findViewById(R.id.gameprogress_reset).performClick();
		assertEquals("0", GameTest.text(game, dialog, R.id.gameprogress_legendValueWrong));
		// All 15 free puzzles are new again, and the reset is stored at once.
		assertEquals("15", GameTest.text(game, dialog, R.id.gameprogress_legendValueNew));
		assertEquals(PuzzleGenerator.serializePuzzleStates(), GameTest.prefs(game).getString("puzzlestates", ""));
		// No ", 1" or ", 2" followed by "]" or "," is left in the serialized states.
		assertFalse(PuzzleGenerator.serializePuzzleStates().matches(".*, [12][],].*"));
	}

	@Test
	public void allFreePuzzlesPlayedOffersTheFullVersion() {
		IQFitFun game = start(R.id.difficulty_easy);
		Puzzle last = game.mMainView.mCurrentPuzzle;
		// Marks every other free puzzle solved directly, so answering the last one right plays the
		// final free puzzle.
		for (Puzzle p : puzzles()) {
			if (p != last && !p.premium) {
				PuzzleGenerator.setPuzzleSolved(p);
			}
		}
		PuzzleTest.answer(game, last, true).performClick();
		idle(3000);
		frame(game);
		assertEquals(Integer.valueOf(109), shadowOf(game).getLastShownDialogId());
		// The flag is stored so that later starts know every free puzzle was played.
		assertTrue(GameTest.prefs(game).getBoolean("allpuzzlesplayed", false));

		Dialog dialog = shadowOf(game).getDialogById(109);
		dialog.findViewById(R.id.get_full_version).performClick();
		assertFalse(dialog.isShowing());
		Intent store = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market", store.getData().getScheme());

		// once told, the dialog is not shown again
		game.mMainView.mCurrentPuzzle = null;
		game.mMainView.nextPuzzle(false);
		frame(game);
		assertFalse(shadowOf(game).getDialogById(109).isShowing());
	}

	@Test
	public void ratingPromptAnswers() {
		IQFitFun game = start(R.id.difficulty_easy);
		Dialog dialog = rateAt(game, 36);
		dialog.findViewById(R.id.TvDoItLater).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(GameTest.prefs(game).getBoolean("ask4ratinglater", false));

		dialog = rateAt(game, 70);
		dialog.findViewById(R.id.TvGotoMarket).performClick();
		assertTrue(GameTest.prefs(game).getBoolean("asked4rating", false));
		// The scheme-specific part is "//details?id=" plus the package, and substring(2) drops the
		// leading slashes.
		assertEquals("details?id=" + game.getPackageName(), shadowOf(game).getNextStartedActivity().getData().getSchemeSpecificPart().substring(2));
	}

	@Test
	public void ratingPromptThresholdsInLite() {
		IQFitFun game = start(R.id.difficulty_easy);
		// The prompt appears at 36; after "later" it skips 36 and returns at 70, and after rating
		// it does not come back at 105.
		assertNull(rateAt(game, 35));
		assertNotNull(rateAt(game, 36));
		GameTest.prefs(game).edit().putBoolean("ask4ratinglater", true).commit();
		assertNull(rateAt(game, 36));
		assertNotNull(rateAt(game, 70));
		GameTest.prefs(game).edit().putBoolean("asked4rating", true).commit();
		assertNull(rateAt(game, 105));
	}

	/** The rating prompt that the next puzzle shows when this is its count, or null. */
	static Dialog rateAt(IQFitFun game, int count) {
		// Closing a prompt from an earlier call lets isShowing reflect only this render.
		if (shadowOf(game).getDialogById(105) != null) {
			shadowOf(game).getDialogById(105).dismiss();
		}
		// Stored as count - 1, the value that renderCurrentPuzzle brings up to count.
		GameTest.prefs(game).edit().putInt("user_puzzlecounter", count - 1).commit();
		game.mMainView.renderCurrentPuzzle();
		Dialog dialog = shadowOf(game).getDialogById(105);
		// null when the prompt was never created or is not showing.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	static Dialog progress(IQFitFun game) {
		game.findViewById(R.id.EmbeddedMenu_Table).performClick();
		shadowOf(game).clickMenuItem(R.id.menu_gameprogress);
		// idle(0) runs the posted show listener, so the figures are filled before the dialog is
		// returned.
		idle(0);
		return shadowOf(game).getDialogById(110);
	}
}
