package com.drarevex.iq_fitfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest extends GameTestBase {

	@Test
	public void startPicksDifficultyAndBuildsPuzzle() {
		IQFitFun game = start(R.id.difficulty_hard);
		assertNotNull(game.mMainView.mPuzzleRelativeLayout);
		assertEquals(game.findViewById(R.id.MainLayout), game.mMainView.mPuzzleRelativeLayout.getParent());
		assertEquals(Puzzle.DIFFICULTY_HARD, game.mMainView.mCurrentPuzzle.difficultyLevel);
	}
}
