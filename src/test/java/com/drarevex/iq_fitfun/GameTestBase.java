package com.drarevex.iq_fitfun;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the game as its host does and does the host's frames, which Robolectric never draws by
 * itself.
 */
public abstract class GameTestBase {
	ActivityController<IQFitFun> controller;

	@Before
	public void freshPuzzleStates() {
		// The list is loaded before the reset so that the reset reaches the same puzzle objects
		// that puzzles() later returns to every test.
		PuzzleGenerator.getPuzzles(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getResources(), true);
		PuzzleGenerator.resetPuzzleStates();
		// This is a static flag, so it is set again before each test; the tests expect premium
		// puzzles never to be served.
		IQFitFun.version_lite = true;
	}

	/** Launches the game, draws its first frame and picks a difficulty on its launch screen (0 picks nothing). */
	IQFitFun start(int difficultyId) {
		controller = Robolectric.buildActivity(IQFitFun.class).setup();
		IQFitFun game = controller.get();
		frame(game);
		// 0 leaves the game on its launch screen without starting.
		if (difficultyId != 0) {
			game.findViewById(difficultyId).performClick();
			game.findViewById(R.id.TvStartGame).performClick();
			frame(game);
		}
		return game;
	}

	/** Opens a puzzle, as the game progress list does. */
	static Puzzle openPuzzle(IQFitFun game, int id) {
		for (Puzzle p : puzzles()) {
			if (p.id == id) {
				game.mMainView.setPuzzle(p);
				frame(game);
				return p;
			}
		}
		throw new AssertionError("no puzzle " + id);
	}

	static void frame(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// Before layout the decor can measure 0, and createBitmap throws on a zero width or
		// height, so each side is at least 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
	}

	static ArrayList<Puzzle> puzzles() {
		return PuzzleGenerator.getPuzzles(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getResources(), true);
	}

	static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}
}
