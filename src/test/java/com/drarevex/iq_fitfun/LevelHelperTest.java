/*
 * Checks LevelHelper's keyword success store and the helpers for level rows. updateKeywordSuccess
 * returns the points for one keyword and adds them to a stored count. getKeywordSuccess reads a
 * count back with case ignored, and getKeywordSuccessArray lists the stored entries.
 * countsAddUpWithoutRegardToCaseAndReset checks that the file named by FILE_KEYWORD_SUCCESS does
 * not yet exist, so its counts start from zero.
 */
package com.drarevex.iq_fitfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LevelHelperTest {
	Context context = RuntimeEnvironment.getApplication();
	Resources res = context.getResources();

	@Test
	public void scoringBands() {
		// With 12 as the last argument, 3 gives 3 points and 5 gives 2, so a smaller fourth
		// argument scores higher.
		assertEquals(Integer.valueOf(3), LevelHelper.updateKeywordSuccess(context, res, "city", "rome", 3, 12));
		assertEquals(Integer.valueOf(2), LevelHelper.updateKeywordSuccess(context, res, "city", "oslo", 5, 12));
		// few tiles left give 1 point, however few were discarded
		assertEquals(Integer.valueOf(1), LevelHelper.updateKeywordSuccess(context, res, "city", "bern", 2, 5));
		// A score of 0 is still returned, but nothing is counted for it: riga reads back as 0, and
		// the list holds only rome, oslo and bern.
		assertEquals(Integer.valueOf(0), LevelHelper.updateKeywordSuccess(context, res, "city", "riga", 3, 4));
		assertEquals(0, LevelHelper.getKeywordSuccess("riga", context, res));
		assertEquals(3, LevelHelper.getKeywordSuccessArray(context, res).size());
	}

	@Test
	public void countsAddUpWithoutRegardToCaseAndReset() {
		assertFalse(context.getFileStreamPath(LevelHelper.FILE_KEYWORD_SUCCESS).exists());
		// Reading a keyword before any file exists gives 0 instead of failing.
		assertEquals(0, LevelHelper.getKeywordSuccess("Paris", context, res));
		LevelHelper.updateKeywordSuccess(context, res, "city", "Paris", 3, 12);
		LevelHelper.updateKeywordSuccess(context, res, "city", "PARIS", 5, 12);
		LevelHelper.updateKeywordSuccess(context, res, "city", "Lima", 5, 12);
		// Paris and PARIS fold into one count, 3 plus 2 giving 5, which the lower-case lookup
		// reads back; Lima's 2 points read back through LIMA.
		assertEquals(5, LevelHelper.getKeywordSuccess("paris", context, res));
		assertEquals(2, LevelHelper.getKeywordSuccess("LIMA", context, res));

		// After a reset the list is empty but not null, unlike the unreadable file in the next
		// test.
		LevelHelper.ResetToDefaults(context, res);
		assertEquals(0, LevelHelper.getKeywordSuccess("paris", context, res));
		assertTrue(LevelHelper.getKeywordSuccessArray(context, res).isEmpty());
	}

	@Test
	public void unreadableFileIsReplacedByTheNewCount() throws Exception {
		FileOutputStream out = context.openFileOutput(LevelHelper.FILE_KEYWORD_SUCCESS, Context.MODE_PRIVATE);
		// The XML stops inside a start tag, so it cannot be parsed.
		out.write("<successdata><keywordsuccess keyword=\"rome\"".getBytes("UTF-8"));
		out.close();
		// An unparsable file makes getKeywordSuccessArray return null, while getKeywordSuccess
		// falls back to 0.
		assertNull(LevelHelper.getKeywordSuccessArray(context, res));
		assertEquals(0, LevelHelper.getKeywordSuccess("rome", context, res));

		// The next update drops the broken content, so afterwards the store holds only oslo with
		// its 3 points.
		LevelHelper.updateKeywordSuccess(context, res, "city", "oslo", 3, 12);
		assertEquals(3, LevelHelper.getKeywordSuccess("oslo", context, res));
		assertEquals(1, LevelHelper.getKeywordSuccessArray(context, res).size());
	}

	@Test
	public void fillLevelViewAddsTheRowToItsContainer() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// These two calls set DrareVexTools' asset manager and text scale before fillLevelView
		// runs.
		DrareVexTools.setAssetManager(activity.getAssets());
		DrareVexTools.getTextScale(activity.getResources(), activity.getWindowManager());
		LinearLayout container = new LinearLayout(activity);
		// The row is inflated with a null parent, so it is not attached, and the assertSame below
		// shows that fillLevelView itself adds it to the container.
		View row = activity.getLayoutInflater().inflate(R.layout.level_detail, null);

		LevelHelper.fillLevelView(2, "Cities", container, 90, row, R.drawable.icon_bulb, true, activity, activity.getResources());
		assertSame(row, container.getChildAt(0));
		TextView category = (TextView) row.findViewById(R.id.level_category);
		// The category name comes back padded with one space on each side, and the level number 2
		// is kept as the view's tag.
		assertEquals(" Cities ", category.getText().toString());
		assertEquals(2, category.getTag());
		assertNotNull(row.findViewById(R.id.level_inner).getBackground());
		// The image height is the 90 passed in, and its width is 60, two thirds of it.
		assertEquals(90, row.findViewById(R.id.level_image).getLayoutParams().height);
		assertEquals(60, row.findViewById(R.id.level_image).getLayoutParams().width);
	}

	@Test
	public void levelIsOkFromThreeQuarters() {
		// With four entries, 3 (0.75) passes and 2 (0.5) does not.
		assertTrue(LevelHelper.checkLevelOk(3, new ArrayList<String>(Arrays.asList("a", "b", "c", "d"))));
		assertFalse(LevelHelper.checkLevelOk(2, new ArrayList<String>(Arrays.asList("a", "b", "c", "d"))));
	}
}
