/*
 * Opens every free puzzle after an easy start and checks that what it shows lies inside the window
 * and outside the three corner button tables. It does this once with the default qualifiers and
 * once as a phone in landscape. parts collects window rectangles for the visible pictures, the
 * clickable views and each laid-out line of text. rect maps a view to window coordinates.
 */
package com.drarevex.iq_fitfun;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Every free puzzle keeps its question, pictures and answers on the screen and clear of the three corner
 * buttons, at the size that the game gives them, on the default screen and on a phone turned to landscape.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleScreenTest extends GameTestBase {

	@Test
	public void puzzlesStayOnTheScreenClearOfTheCornerButtons() {
		assertOnScreenAndClearOfCornerButtons();
	}

	@Test
	@Config(qualifiers = "w740dp-h360dp-land-xxhdpi")
	public void puzzlesStayOnTheScreenClearOfTheCornerButtonsOnAPhoneInLandscape() {
		assertOnScreenAndClearOfCornerButtons();
	}

	private void assertOnScreenAndClearOfCornerButtons() {
		IQFitFun game = start(R.id.difficulty_easy);
		for (Puzzle p : puzzles()) {
			if (p.premium) {
				continue;
			}
			openPuzzle(game, p.id);
			// Work posted to the main looper within the next second runs before the frame is
			// drawn, so the positions checked are the ones after it.
			idle(1000);
			frame(game);
			ArrayList<Rect> parts = parts(game.mMainView.mPuzzleRelativeLayout, new ArrayList<Rect>());
			// The decor view spans the window, so its rectangle is the bound every part must fit
			// in.
			Rect screen = rect(game.getWindow().getDecorView());
			for (Rect part : parts) {
				assertTrue(p.id + ": " + part + " beyond " + screen, screen.contains(part));
			}
			for (int corner : new int[] {R.id.SoundOnOff_table, R.id.ExplanationShowHide_Table, R.id.EmbeddedMenu_Table}) {
				Rect button = rect(game.findViewById(corner));
				for (Rect part : parts) {
					assertFalse(p.id + ": " + part + " under " + button, Rect.intersects(part, button));
				}
			}
		}
	}

	/** The pictures, the answer boxes and each line of text that a puzzle shows. */
	private static ArrayList<Rect> parts(View v, ArrayList<Rect> parts) {
		if (v.getVisibility() != View.VISIBLE) {
			return parts;
		}
		// && binds before ||, so a clickable view counts whatever its type, and an image counts
		// only when it has a drawable.
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null || v.isClickable()) {
			parts.add(rect(v));
		}
		// A TextView's box can be wider than its text, so each line is added by its measured
		// extent; getLayout stays null until the view has been laid out.
		if (v instanceof TextView && ((TextView) v).getLayout() != null) {
			Layout text = ((TextView) v).getLayout();
			Rect r = rect(v);
			for (int i = 0; i < text.getLineCount(); i++) {
				// Line positions are relative to the text area, so the view's window offset and
				// its padding are added, and the right edge is rounded up so that a partly covered
				// pixel still counts.
				parts.add(new Rect(r.left + v.getPaddingLeft() + (int) text.getLineLeft(i), r.top + v.getPaddingTop() + text.getLineTop(i),
						r.left + v.getPaddingLeft() + (int) Math.ceil(text.getLineRight(i)), r.top + v.getPaddingTop() + text.getLineBottom(i)));
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				parts(((ViewGroup) v).getChildAt(i), parts);
			}
		}
		return parts;
	}

	private static Rect rect(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// getLocationInWindow gives only the top-left corner, and the view's width and height
		// complete the rectangle.
		return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
	}
}
