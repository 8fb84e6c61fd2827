/*
 * Runs the game once under Robolectric and prints what it shows before and after a difficulty is
 * picked, for a person to read, with no assertions. The test finds the launcher activity through
 * the package manager and clicks the difficulty view named by the difficulty system property, then
 * the start view. It then draws the decor view into a bitmap and prints the view tree a second
 * time, using the recursive print.
 */
package com.drarevex.iq_fitfun;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the game in its host, Robolectric: `mvn -q test -Dtest=Host -Ddifficulty=easy|hard|mixed`.
 * It builds the manifest's launcher activity, picks the difficulty on the launch screen, does the
 * host's first frame and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

	@Test
	public void play() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launch intent gives the activity only as a class name, so the class is loaded by
		// reflection, and asSubclass throws ClassCastException if it is not an Activity.
		Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(start, launcher).setup().get();

		String difficulty = System.getProperty("difficulty", "easy");
		System.out.println("Launch screen of " + start.getSimpleName() + ":");
		print(activity, activity.findViewById(R.id.MainLayout), "  ");
		System.out.println("Picked: " + difficulty);
		// The id is looked up by name, so -Ddifficulty=hard looks for difficulty_hard, and
		// getIdentifier returns 0 for a name that has no id.
		activity.findViewById(activity.getResources().getIdentifier("difficulty_" + difficulty, "id", activity.getPackageName())).performClick();
		activity.findViewById(R.id.TvStartGame).performClick();

		View decor = activity.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so this draw needs the decor to have been
		// laid out by setup().
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		System.out.println("First frame:");
		print(activity, activity.findViewById(R.id.MainLayout), "  ");
	}

	/** Prints the visible texts, and the names of the pictures, of a view tree. */
	static void print(Activity activity, View v, String indent) {
		// A hidden or gone view is skipped along with its whole subtree, so only what the player
		// can see is printed.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views with no id print without a name prefix.
		String name = v.getId() > 0 ? activity.getResources().getResourceEntryName(v.getId()) + ": " : "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + name + ((TextView) v).getText());
		} else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			// The resource entry name is shown only when the resource id from Robolectric's shadow
			// is positive; otherwise a plain placeholder is printed.
			int picture = Shadows.shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
			System.out.println(indent + name + (picture > 0 ? "[" + activity.getResources().getResourceEntryName(picture) + "]" : "[picture]"));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// Children get the same indent, so the output is a flat list in tree order, not a
				// nested one.
				print(activity, ((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
