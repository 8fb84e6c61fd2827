/*
 * Plays puzzles through the game's own views and checks scoring, layouts, serving order, XML
 * parsing and the round trip of saved states. Tests that need the game start it through
 * GameTestBase and open a puzzle with setPuzzle and a drawn frame. They then click answer views
 * found by resource name, where answerView maps a puzzle's pattern to the id prefix its layout
 * uses. idle advances the main looper so that the delayed move to the next puzzle happens. The
 * base class resets puzzle states before each test, and open depends on that.
 */
package com.drarevex.iq_fitfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTest extends GameTestBase {
	/**
	 * The five patterns the play tests walk through, opening one free new puzzle of each.
	 */
	static final int[] PATTERNS = {10, 20, 30, 40, 50};

	@Test
	public void rightAnswerFirstTrySolvesAndBuildsNextPuzzle() {
		IQFitFun game = start(R.id.difficulty_mixed);
		for (int pattern : PATTERNS) {
			Puzzle p = open(game, pattern);
			View layout = game.mMainView.mPuzzleRelativeLayout;
			// The layout is held before the click so that, after idling, the test can tell it was
			// replaced and not reused.
			answer(game, p, true).performClick();

			assertEquals(Puzzle.STATE_SOLVED, p.state);
			assertNotNull(game.mMainView.mSuccessRelativeLayout.getAnimation());
			String banner = ((TextView) game.findViewById(R.id.success_text)).getText().toString();
			// The test does not fix which of the three banners appears, so any of them passes.
			assertTrue(banner, Arrays.asList(game.getString(R.string.success_good), game.getString(R.string.success_verygood),
					game.getString(R.string.success_terrific)).contains(banner));

			// Three seconds on the main looper let the delayed move run; after it the current
			// puzzle and its layout are new objects, and the layout hangs under MainLayout.
			idle(3000);
			assertNotNull(game.mMainView.mCurrentPuzzle);
			assertNotSame(p, game.mMainView.mCurrentPuzzle);
			assertNotSame(layout, game.mMainView.mPuzzleRelativeLayout);
			assertSame(game.findViewById(R.id.MainLayout), game.mMainView.mPuzzleRelativeLayout.getParent());
		}
	}

	@Test
	public void wrongAnswerMarksPlayedAndDimsIt() {
		IQFitFun game = start(R.id.difficulty_mixed);
		for (int pattern : PATTERNS) {
			Puzzle p = open(game, pattern);
			View wrong = answer(game, p, false);
			// answer(false) picks index 0 unless that is the solution, and then index 1, while
			// failedAnswer holds one-based numbers; a solution at index 0 therefore gives [2], and
			// any other gives [1].
			int number = p.stringListAnswer.indexOf(p.stringSolution) == 0 ? 2 : 1;
			wrong.performClick();

			assertEquals(Puzzle.STATE_PLAYED, p.state);
			assertEquals(Arrays.asList(number), p.failedAnswer);
			// The wrong answer's background is dimmed to alpha 120, while the right one stays at
			// the full 255.
			assertEquals(120, wrong.getBackground().getAlpha());
			assertEquals(255, answer(game, p, true).getBackground().getAlpha());
			assertNotNull(game.mMainView.mFailRelativeLayout.getAnimation());
			assertEquals(game.getString(R.string.answer_fail), ((TextView) game.findViewById(R.id.fail_text)).getText().toString());

			// A right answer after a miss leaves the state at PLAYED, not SOLVED; the idle runs
			// the delayed work before the next pattern is opened.
			answer(game, p, true).performClick();
			assertEquals(Puzzle.STATE_PLAYED, p.state);
			idle(3000);
		}
	}

	@Test
	public void everyPuzzleBuildsInPortraitAndLandscape() {
		for (String orientation : new String[] {"port", "land"}) {
			// The qualifiers apply to the activity started next; each pass destroys its game
			// before the next start.
			RuntimeEnvironment.setQualifiers(orientation);
			IQFitFun game = start(R.id.difficulty_mixed);
			for (Puzzle p : puzzles()) {
				if (p.premium) {
					continue;
				}
				game.mMainView.setPuzzle(p);
				frame(game);
				assertSame(p, game.mMainView.mCurrentPuzzle);
				// Pattern 40 picks its layout root by orientation: rl_outsider_image in landscape
				// and rl_outsider_image_slim in portrait.
				if (p.pattern == 40) {
					assertEquals(orientation.equals("land") ? R.id.rl_outsider_image : R.id.rl_outsider_image_slim, game.mMainView.mPuzzleRelativeLayout.getId());
				}
				for (int i = 0; i < p.stringListAnswer.size(); i++) {
					assertTrue(p.id + " " + orientation, answerView(game, p, i).hasOnClickListeners());
					if (i > 0) {
						// Two neighbouring answers must not share one LayoutParams instance, since
						// a change made for one would then apply to both.
						assertNotSame(p.id + " " + orientation, answerView(game, p, i - 1).getLayoutParams(), answerView(game, p, i).getLayoutParams());
					}
				}
			}
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void liteServesFreePuzzlesOfTheLevelAndWrapsAround() {
		IQFitFun game = start(R.id.difficulty_mixed);
		Set<Integer> levels = new HashSet<Integer>();
		ArrayList<Integer> served = new ArrayList<Integer>();
		int free = 0;
		for (Puzzle p : puzzles()) {
			free += p.premium ? 0 : 1;
		}
		// The loop runs free + 1 times, so its last step comes after every free puzzle has been
		// served and must wrap back to the first.
		for (int i = 0; i <= free; i++) {
			Puzzle p = game.mMainView.mCurrentPuzzle;
			assertFalse(p.premium);
			levels.add(p.difficultyLevel);
			served.add(p.id);
			game.mMainView.mCurrentPuzzle = null;
			game.mMainView.nextPuzzle(false);
		}
		// mixed takes every level, and after the last free puzzle the first comes again
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 2, 3)), levels);
		// Among the free + 1 ids served, exactly free are distinct, so no puzzle repeats before
		// all have come once, and the extra id equals the first.
		assertEquals(free, new HashSet<Integer>(served).size());
		assertEquals(served.get(0), served.get(free));

		controller.pause().stop().destroy();
		// Free puzzles of all three levels were seen above, so there are fewer easy ones than
		// free, and these free steps must wrap while still serving only easy puzzles.
		game = start(R.id.difficulty_easy);
		for (int i = 0; i < free; i++) {
			assertEquals(Puzzle.DIFFICULTY_EASY, game.mMainView.mCurrentPuzzle.difficultyLevel);
			game.mMainView.mCurrentPuzzle = null;
			game.mMainView.nextPuzzle(false);
		}
	}

	@Test
	public void questionAttributeMayBeLeftOut() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		PuzzleHandler handler = new PuzzleHandler();
		// The puzzle element has no question attribute, yet the question text must still be read
		// from the question element.
		factory.newSAXParser().parse(new InputSource(new StringReader("<puzzles><puzzle id=\"1\" seq_no=\"1\" pattern=\"20\" difficulty=\"1\">"
				+ "<question>circle</question><answer>star</answer></puzzle></puzzles>")), handler);
		assertEquals(Arrays.asList("circle"), handler.getPuzzles().get(0).stringListQuestion);
	}

	@Test
	public void patternGroups() {
		// The group constants match several patterns: PATTERN_OUTSIDER covers 30 and 40,
		// PATTERN_PREMIUM_CONTENT covers 50, and a plain pattern matches only itself.
		assertTrue(PuzzleGenerator.PatternIsEqual(Puzzle.PATTERN_ANY, 50));
		assertTrue(PuzzleGenerator.PatternIsEqual(Puzzle.PATTERN_OUTSIDER, 30));
		assertTrue(PuzzleGenerator.PatternIsEqual(Puzzle.PATTERN_OUTSIDER, 40));
		assertFalse(PuzzleGenerator.PatternIsEqual(Puzzle.PATTERN_OUTSIDER, 20));
		assertTrue(PuzzleGenerator.PatternIsEqual(Puzzle.PATTERN_PREMIUM_CONTENT, 50));
		assertFalse(PuzzleGenerator.PatternIsEqual(Puzzle.PATTERN_PREMIUM_CONTENT, 40));
		assertTrue(PuzzleGenerator.PatternIsEqual(20, 20));
		assertFalse(PuzzleGenerator.PatternIsEqual(20, 10));
	}

	@Test
	public void puzzleStatesRoundTrip() {
		ArrayList<Puzzle> all = puzzles();
		// The first two puzzles get states other than new so that the round trip can tell them
		// from the third, which stays new.
		all.get(0).state = Puzzle.STATE_SOLVED;
		all.get(1).state = Puzzle.STATE_PLAYED;
		String states = PuzzleGenerator.serializePuzzleStates();
		PuzzleGenerator.resetPuzzleStates();

		// An empty string restores nothing, so after the reset the first puzzle is still new.
		PuzzleGenerator.deSerializePuzzleStates(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getResources(), true, "");
		assertEquals(Puzzle.STATE_NEW, all.get(0).state);
		// An extra entry for an id that no puzzle has is put before the closing bracket; loading
		// must skip it, restore the rest, and serialize back to the same string as before.
		PuzzleGenerator.deSerializePuzzleStates(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getResources(), true,
				states.replace("]", ", 424242, 2]"));
		assertEquals(Puzzle.STATE_SOLVED, all.get(0).state);
		assertEquals(Puzzle.STATE_PLAYED, all.get(1).state);
		assertEquals(Puzzle.STATE_NEW, all.get(2).state);
		assertEquals(states, PuzzleGenerator.serializePuzzleStates());
	}

	/** Opens the first free puzzle of a pattern, as the game progress list does. */
	static Puzzle open(IQFitFun game, int pattern) {
		for (Puzzle p : puzzles()) {
			// Only new puzzles are taken, so a puzzle answered earlier in the same test is passed
			// over.
			if (p.pattern == pattern && !p.premium && p.state == Puzzle.STATE_NEW) {
				game.mMainView.setPuzzle(p);
				frame(game);
				return p;
			}
		}
		throw new AssertionError("no puzzle of pattern " + pattern);
	}

	/** The view of the right answer, or of the first wrong one. */
	static View answer(IQFitFun game, Puzzle p, boolean right) {
		int solution = p.stringListAnswer.indexOf(p.stringSolution);
		return answerView(game, p, right ? solution : (solution == 0 ? 1 : 0));
	}

	static View answerView(IQFitFun game, Puzzle p, int index) {
		// Patterns 10 and 30 use the answer prefix, pattern 50 with is_stringresource uses
		// answer_txt, and every other case uses answer_img; the index is zero-based but the ids
		// are numbered from 1.
		String name = p.pattern == 10 || p.pattern == 30 ? "answer" : p.pattern == 50 && p.is_stringresource ? "answer_txt" : "answer_img";
		return game.mMainView.mPuzzleRelativeLayout.findViewById(game.getResources().getIdentifier(name + (index + 1), "id", game.getPackageName()));
	}
}
