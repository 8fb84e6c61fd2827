/*
 * Robolectric tests of the game activity over its lifecycle: starting at a difficulty, menu and
 * explanation panel, sound effects and music fades, and puzzle states kept across process
 * restarts, recreation and a configuration change, plus the one-step previous puzzle. Tests drive
 * the activity with clicks, the base class's controller and time advances, then check fields of
 * IQFitFun and IQFitFunView, view visibility and stored preferences. The static helpers text,
 * string and prefs are shared with DialogTest.
 */
package com.drarevex.iq_fitfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class GameTest extends GameTestBase {

	@Test
	public void startPicksDifficultyAndBuildsPuzzle() {
		IQFitFun game = start(R.id.difficulty_hard);
		assertNotNull(game.mMainView.mPuzzleRelativeLayout);
		// The puzzle layout is added to the main layout.
		assertEquals(game.findViewById(R.id.MainLayout), game.mMainView.mPuzzleRelativeLayout.getParent());
		assertEquals(Puzzle.DIFFICULTY_HARD, game.mMainView.mCurrentPuzzle.difficultyLevel);

		// a new difficulty lays the puzzle out again, in place of the old layout
		View hard = game.mMainView.mPuzzleRelativeLayout;
		// A new difficulty replaces the layout, and the old one is detached.
		game.mMainView.SetDifficulty(Puzzle.DIFFICULTY_EASY);
		frame(game);
		assertNull(hard.getParent());
		assertEquals(game.findViewById(R.id.MainLayout), game.mMainView.mPuzzleRelativeLayout.getParent());
	}

	@Test
	public void imagesAreScaledOnlyOnceLaidOut() {
		IQFitFun game = start(0);
		ImageView icon = new ImageView(game);
		icon.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
		// Before layout the view's width is 0, so its size is left as it is.
		DrareVexTools.adjustImageViewSize(icon);
		assertEquals(100, icon.getLayoutParams().width);

		icon.layout(0, 0, 100, 100);
		DrareVexTools.adjustImageViewSize(icon);
		// Once laid out, 100 px becomes (int) (100 * iconscale).
		assertEquals((int) (100 * DrareVexTools.iconscale), icon.getLayoutParams().height);
	}

	@Test
	public void menuButtonOpensTheOptionsMenu() {
		IQFitFun game = start(R.id.difficulty_easy);
		game.findViewById(R.id.EmbeddedMenu_Table).performClick();
		Menu menu = shadowOf(game).getOptionsMenu();
		// The menu resource inflates three items.
		assertEquals(3, menu.size());

		shadowOf(game).clickMenuItem(R.id.menu_explainpuzzle);
		assertEquals(View.VISIBLE, game.findViewById(R.id.ExplanationPanel).getVisibility());
		shadowOf(game).clickMenuItem(R.id.menu_gameprogress);
		assertEquals(Integer.valueOf(110), shadowOf(game).getLastShownDialogId());
	}

	@Test
	public void explanationShowsHintSolutionAndImage() {
		IQFitFun game = start(R.id.difficulty_easy);
		Puzzle p = openPuzzle(game, 2151);
		game.findViewById(R.id.ExplanationShowHide_Table).performClick();
		assertEquals(View.VISIBLE, game.findViewById(R.id.ExplanationPanel).getVisibility());
		assertEquals(View.INVISIBLE, game.findViewById(R.id.EmbeddedMenu_Table).getVisibility());
		assertEquals(string(game, "hint_2151"), text(game, R.id.HintText));

		game.findViewById(R.id.SolutionShowHide).performClick();
		assertEquals(string(game, "expl_2151"), text(game, R.id.SolutionText));
		assertEquals(View.VISIBLE, game.findViewById(R.id.SolutionImage).getVisibility());
		assertNotNull(((ImageView) game.findViewById(R.id.SolutionImage)).getDrawable());
		game.findViewById(R.id.SolutionShowHide).performClick();
		// Hiding the solution empties its text.
		assertEquals("", text(game, R.id.SolutionText));

		game.findViewById(R.id.ExplanationHide_table).performClick();
		assertEquals(View.INVISIBLE, game.findViewById(R.id.ExplanationPanel).getVisibility());
		assertEquals(View.VISIBLE, game.findViewById(R.id.EmbeddedMenu_Table).getVisibility());
		assertSame(p, game.mMainView.mCurrentPuzzle);
	}

	@Test
	public void explanationRefusedWhileNoPuzzleIsSet() {
		IQFitFun game = start(0);
		game.findViewById(R.id.EmbeddedMenu_Table).performClick();
		shadowOf(game).clickMenuItem(R.id.menu_explainpuzzle);
		assertEquals(View.INVISIBLE, game.findViewById(R.id.ExplanationPanel).getVisibility());
	}

	@Test
	public void soundEffectsAndMusicFollowTheSoundSetting() {
		// A 60000 ms duration lets the shadow player start and advance its position.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		IQFitFun game = start(R.id.difficulty_easy);
		assertTrue(game.mMediaPlayer.isPlaying());
		assertTrue(game.mMediaPlayer.isLooping());
		idle(2000);
		// Ten steps of 100 ms are done within 2000 ms, so the fade-in has reached full volume.
		assertEquals(1f, game.mMusicVolume, 0f);

		PuzzleTest.answer(game, game.mMainView.mCurrentPuzzle, true).performClick();
		assertTrue(shadowOf(game.mSoundPool).wasResourcePlayed(R.raw.success));

		game.findViewById(R.id.SoundOnOff).performClick();
		assertFalse(prefs(game).getBoolean("soundon", true));
		idle(2000);
		assertEquals(0f, game.mMusicVolume, 0f);
		// Turning sound off fades the music to 0 and pauses it within 2000 ms.
		assertFalse(game.mMediaPlayer.isPlaying());

		// sound off plays nothing
		idle(3000);
		shadowOf(game.mSoundPool).clearPlayed();
		PuzzleTest.answer(game, game.mMainView.mCurrentPuzzle, false).performClick();
		assertFalse(shadowOf(game.mSoundPool).wasResourcePlayed(R.raw.fail));

		// the next start gets the setting and plays no music
		controller.pause().stop().destroy();
		IQFitFun again = start(R.id.difficulty_easy);
		assertFalse(again.mMainView.mSoundOn);
		assertNull(again.mMediaPlayer);
	}

	@Test
	public void puzzleStatesAreKeptAcrossRestarts() {
		IQFitFun game = start(R.id.difficulty_easy);
		Puzzle solved = game.mMainView.mCurrentPuzzle;
		PuzzleTest.answer(game, solved, true).performClick();
		idle(3000);
		Puzzle failed = game.mMainView.mCurrentPuzzle;
		PuzzleTest.answer(game, failed, false).performClick();
		controller.pause();
		// onPause has written the states by the time pause returns.
		assertEquals(PuzzleGenerator.serializePuzzleStates(), prefs(game).getString("puzzlestates", ""));
		controller.stop().destroy();

		// a new process knows only the preferences
		PuzzleGenerator.resetPuzzleStates();
		prefs(game).edit().putBoolean("allpuzzlesplayed", true).commit();
		IQFitFun again = start(0);
		assertEquals(Puzzle.STATE_SOLVED, solved.state);
		assertEquals(Puzzle.STATE_PLAYED, failed.state);
		assertTrue(again.mMainView.mAllPuzzlesPlayed);
	}

	@Test
	public void recreationKeepsPuzzleAndMusicPosition() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		IQFitFun game = start(R.id.difficulty_easy);
		Puzzle p = game.mMainView.mCurrentPuzzle;
		View wrong = PuzzleTest.answer(game, p, false);
		wrong.performClick();
		idle(1500);
		int position = game.mMediaPlayer.getCurrentPosition();
		assertTrue(position > 0);

		controller.recreate();
		IQFitFun again = controller.get();
		assertNull(again.mLaunchView);
		frame(again);
		assertSame(p, again.mMainView.mCurrentPuzzle);
		// The wrong answer is redrawn with background alpha 120 after recreation.
		assertEquals(120, again.mMainView.mPuzzleRelativeLayout.findViewById(wrong.getId()).getBackground().getAlpha());
		assertEquals(position, again.mMusicPosition);
		// The player was seeked to the stored position, so it is at or after it.
		assertTrue(again.mMediaPlayer.getCurrentPosition() >= position);
	}

	@Test
	public void failedAnswersOneToFiveAreKeptAcrossARestore() {
		IQFitFun game = start(R.id.difficulty_easy);
		game.mMainView.mCurrentPuzzle.failedAnswer.addAll(Arrays.asList(5, 1, 6, 3));
		Bundle state = game.mMainView.saveState(0);
		game.mMainView.restoreState(state);
		// 5, 1, 6, 3 come back as 1, 3, 5: 6 is outside one to five, and the rest are sorted.
		assertEquals(Arrays.asList(1, 3, 5), game.mMainView.mCurrentPuzzle.failedAnswer);
	}

	@Test
	public void sizeChangeRedrawsTheSamePuzzle() {
		IQFitFun game = start(R.id.difficulty_easy);
		Puzzle p = openPuzzle(game, 4100);
		View portrait = game.mMainView.mPuzzleRelativeLayout;
		RuntimeEnvironment.setQualifiers("+land");
		// The same activity instance handles the change, and onConfigurationChanged redraws the
		// same puzzle in a new layout.
		controller.configurationChange();
		assertSame(game, controller.get());
		assertSame(p, game.mMainView.mCurrentPuzzle);
		assertNotSame(portrait, game.mMainView.mPuzzleRelativeLayout);
		assertEquals(R.id.rl_outsider_image, game.mMainView.mPuzzleRelativeLayout.getId());
	}

	@Test
	public void previousPuzzleGoesBackOneStepOnly() {
		IQFitFun game = start(R.id.difficulty_easy);
		Puzzle first = game.mMainView.mCurrentPuzzle;
		PuzzleTest.answer(game, first, true).performClick();
		idle(3000);
		game.findViewById(R.id.EmbeddedMenu_Table).performClick();
		Menu menu = shadowOf(game).getOptionsMenu();
		game.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_gotopreviouspuzzle).isVisible());

		shadowOf(game).clickMenuItem(R.id.menu_gotopreviouspuzzle);
		// One step back, after which the item hides, since only one previous puzzle is held.
		assertSame(first, game.mMainView.mCurrentPuzzle);
		game.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_gotopreviouspuzzle).isVisible());
	}

	static String text(IQFitFun game, int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	static String text(IQFitFun game, Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** A string that only the data names, so R.java has no number for it. */
	static String string(IQFitFun game, String name) {
		// getIdentifier finds the string's id by name at run time.
		return game.getString(game.getResources().getIdentifier(name, "string", game.getPackageName()));
	}

	static SharedPreferences prefs(IQFitFun game) {
		// 0 is the value of MODE_PRIVATE, the mode the activity itself uses.
		return game.getSharedPreferences(IQFitFun.PREFERENCES, 0);
	}
}
