/*
 * Runs the game's one screen: onCreate loads text scales, the puzzles and their saved states,
 * three sound effects and the layout's panels into IQFitFunView, then either restores a saved game
 * or lays the difficulty choice over it. The lifecycle callbacks drive music and persistence:
 * onResume starts the looping music with a fade-in when sound is on, and onPause cancels any fade,
 * records the music position, pauses and writes the puzzle states. Volume fades are runnables on
 * one main-looper Handler that share mMusicVolume and mMusicPosition. Three managed dialogs are
 * built in onCreateDialog, and the progress dialog refills its figures, pie and puzzle list on
 * every show.
 */
package com.drarevex.iq_fitfun;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

/**
 * The game's activity: shows R.layout.main, lets the player pick a difficulty at a fresh start and
 * joins the IQFitFunView with its banners, buttons, explanation panel, sound and dialogs.
 */
public class IQFitFun extends Activity {
	/**
	 * Name of the preferences file that holds the puzzle states, the sound setting, the
	 * allpuzzlesplayed flag and the rating answers; the tests read the same file.
	 */
	public static final String PREFERENCES = "IQFitFunPreferences";
	// This is the lite edition: premium puzzles stay locked.
	public static Boolean version_lite = true;
	// Market whose rating prompt nextPuzzle shows.
	public static int appmarket = 1;
	// Padding of the game board; 0 keeps the layouts' own.
	public static int sGbPadLeft = 0, sGbPadTop = 0, sGbPadRight = 0, sGbPadBottom = 0;
	// Milliseconds between two volume steps of a music fade.
	public static final int SOUND_FADE_SPEED_NORMAL = 100;
	/**
	 * A full fade from 0 to 1, or back, takes about ten steps, so about one second at
	 * SOUND_FADE_SPEED_NORMAL; the clamping in fadeBackgroundMusic absorbs float rounding at
	 * either end.
	 */
	static final float SOUND_FADE_STEP = 0.1f;

	public IQFitFunView mMainView;
	public SoundPool mSoundPool;
	public int soundIdSuccess, soundIdFail, soundIdAction;
	public Boolean mGameprogressNavigation = false;
	public Puzzle mGameprogressCurrentPuzzle;
	/**
	 * Content of the progress dialog while it is shown; it is set by the dialog's show listener,
	 * and updateGameProgress needs it to be non-null.
	 */
	public View mGameprogressView;
	/**
	 * Non-null only while the difficulty choice is on screen; the start click clears it.
	 */
	View mLaunchView;
	/**
	 * Created on demand by playBackgroundMusic, and stays null while music has never played or
	 * MediaPlayer.create failed.
	 */
	MediaPlayer mMediaPlayer;
	/**
	 * Milliseconds where the music resumes; onPause, the end of a fade-out and a restored state
	 * set it, and it is 0 on a fresh start.
	 */
	int mMusicPosition = 0;
	float mMusicVolume = 0f;
	/**
	 * Every fade step is posted here, so removeCallbacksAndMessages(null) stops any fade in
	 * progress; the steps run on the UI thread.
	 */
	Handler mFadeHandler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any of the findViewById calls below.
		setContentView(R.layout.main);

		// The scales must be known before any text is formatted.
		DrareVexTools.setAssetManager(getAssets());
		DrareVexTools.getTextScale(getResources(), getWindowManager());

		if (BuildConfig.DEBUG) {
			PuzzleGenerator.puzzle_consistency_check(this, getResources());
		}

		SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		// The puzzle list is built before the saved states, kept as one string, are applied to it;
		// with nothing saved the default is the empty string.
		PuzzleGenerator.getPuzzles(this, getResources(), version_lite);
		PuzzleGenerator.deSerializePuzzleStates(this, getResources(), version_lite, settings.getString("puzzlestates", ""));

		// At most three effects play at once, on the music stream; the three ids are kept in
		// public fields for playing effects later.
		mSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		soundIdSuccess = mSoundPool.load(this, R.raw.success, 1);
		soundIdFail = mSoundPool.load(this, R.raw.fail, 1);
		soundIdAction = mSoundPool.load(this, R.raw.kantouth__cartoon_bing_low_106727, 1);

		mMainView = (IQFitFunView) findViewById(R.id.iqfitfun);
		// The flag is written to preferences once every free puzzle has been played, and it
		// survives restarts.
		mMainView.mAllPuzzlesPlayed = settings.getBoolean("allpuzzlesplayed", false);
		mMainView.setMainLayout((RelativeLayout) findViewById(R.id.MainLayout));
		mMainView.setExplanationViews((RelativeLayout) findViewById(R.id.ExplanationPanel),
				(TableLayout) findViewById(R.id.ExplanationShowHide_Table),
				(TableLayout) findViewById(R.id.ExplanationHide_table));
		mMainView.setSuccessRelativeLayout((RelativeLayout) findViewById(R.id.SuccessRl));
		mMainView.setFailRelativeLayout((RelativeLayout) findViewById(R.id.FailRl));
		mMainView.setSoundView((TableLayout) findViewById(R.id.SoundOnOff_table),
				(ImageView) findViewById(R.id.SoundOnOff), settings.getBoolean("soundon", true));
		mMainView.setEmbeddedMenuViews((TableLayout) findViewById(R.id.EmbeddedMenu_Table),
				(ImageView) findViewById(R.id.EmbeddedMenu));
		mMainView.setPreferences(Puzzle.PATTERN_ANY);

		if (savedInstanceState != null && savedInstanceState.getBundle("mainview") != null) {
			// back from a restart: same puzzle, same difficulty, music where it was
			Bundle state = savedInstanceState.getBundle("mainview");
			mMainView.restoreState(state);
			// onResume runs after onCreate and seeks the music to this position.
			mMusicPosition = state.getInt("currentmediaposition");
		} else {
			// With no saved game the puzzle waits until the start button of this overlay is
			// tapped.
			showLaunch();
		}
	}

	/**
	 * The difficulty choice of a fresh start, laid over the main layout until the game starts.
	 */
	void showLaunch() {
		final RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.MainLayout);
		// The parent is passed for layout params only; the view is added by hand and brought in
		// front of the game and its banners.
		mLaunchView = getLayoutInflater().inflate(R.layout.launch, mainLayout, false);
		mainLayout.addView(mLaunchView);
		mLaunchView.bringToFront();

		final RadioGroup difficulty = (RadioGroup) mLaunchView.findViewById(R.id.difficulty);
		DrareVexTools.format_textviewtext((TextView) mLaunchView.findViewById(R.id.difficulty_easy), false, true);
		DrareVexTools.format_textviewtext((TextView) mLaunchView.findViewById(R.id.difficulty_hard), false, true);
		DrareVexTools.format_textviewtext((TextView) mLaunchView.findViewById(R.id.difficulty_mixed), false, true);
		TextView start = (TextView) mLaunchView.findViewById(R.id.TvStartGame);
		DrareVexTools.format_textviewtext(start, true, true);
		start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int dfk;
				// Maps the checked button to a level; with nothing checked (-1) or easy checked
				// the default gives easy.
				switch (difficulty.getCheckedRadioButtonId()) {
				case R.id.difficulty_hard:
					dfk = Puzzle.DIFFICULTY_HARD;
					break;
				case R.id.difficulty_mixed:
					// get_next_puzzle takes every level at 10
					dfk = 10;
					break;
				default:
					dfk = Puzzle.DIFFICULTY_EASY;
					break;
				}
				// The overlay is removed and the field cleared before the game starts, so a later
				// onSaveInstanceState stores the game instead of showing the choice again.
				mainLayout.removeView(mLaunchView);
				mLaunchView = null;
				mMainView.SetDifficulty(dfk);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Music plays only with sound on; it resumes from mMusicPosition, which is 0 on a first
		// start.
		if (mMainView.mSoundOn) {
			playBackgroundMusic(true, mMusicPosition, SOUND_FADE_SPEED_NORMAL);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling pending steps first keeps a fade from changing the volume or overwriting
		// mMusicPosition after the pause.
		mFadeHandler.removeCallbacksAndMessages(null);
		if (mMediaPlayer != null) {
			mMusicPosition = mMediaPlayer.getCurrentPosition();
			mMediaPlayer.pause();
		}
		// States are written on every pause, so they outlast the process; the restart test checks
		// that the stored string equals the serialized states.
		savePuzzleState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mSoundPool.release();
		// The pool is unusable after release, so the field is cleared along with it.
		mSoundPool = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A restart before the game started shows the difficulty choice again.
		if (mLaunchView == null) {
			// The live player's position is stored if there is a player, else the last stored
			// position.
			outState.putBundle("mainview", mMainView.saveState(mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : mMusicPosition));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The text scales depend on the new configuration; the puzzle is redrawn only if one is
		// set, and none is while the difficulty choice is shown.
		DrareVexTools.getTextScale(getResources(), getWindowManager());
		if (mMainView.mCurrentPuzzle != null) {
			mMainView.renderCurrentPuzzle();
		}
	}

	/**
	 * Keeps the puzzles' states, so solved and failed puzzles stay so after a restart.
	 */
	public void savePuzzleState() {
		SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit();
		editor.putString("puzzlestates", PuzzleGenerator.serializePuzzleStates());
		// commit writes synchronously, so the states are on disk when onPause returns.
		editor.commit();
	}

	/**
	 * Creates the looping player once; if create returns null it returns silently and the next
	 * call tries again. Any running fade is cancelled, the volume is set to 0 for a fade-in or
	 * else to 1, and playback starts at startPosition; with fadeIn and a speed of 100, the volume
	 * then rises by 0.1 every 100 ms.
	 */
	public void playBackgroundMusic(boolean fadeIn, int startPosition, int fadeSpeed) {
		if (mMediaPlayer == null) {
			mMediaPlayer = MediaPlayer.create(this, R.raw.zin___piano_2_140bpm_32158);
			if (mMediaPlayer == null) {
				return;
			}
			mMediaPlayer.setLooping(true);
		}
		mFadeHandler.removeCallbacksAndMessages(null);
		mMusicVolume = fadeIn ? 0f : 1f;
		mMediaPlayer.setVolume(mMusicVolume, mMusicVolume);
		mMediaPlayer.seekTo(startPosition);
		mMediaPlayer.start();
		if (fadeIn) {
			fadeBackgroundMusic(SOUND_FADE_STEP, fadeSpeed);
		}
	}

	public void fadeOutBackgroundMusic(int fadeSpeed) {
		// Fades out only a playing player, after cancelling any fade-in so two loops never step
		// mMusicVolume at once.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mFadeHandler.removeCallbacksAndMessages(null);
			fadeBackgroundMusic(-SOUND_FADE_STEP, fadeSpeed);
		}
	}

	/**
	 * Steps the music volume by step every fadeSpeed milliseconds until it is full, or silent, and
	 * then paused.
	 */
	void fadeBackgroundMusic(final float step, final int fadeSpeed) {
		// Posting is safe only while mMediaPlayer is non-null: both callers check it, and onPause
		// cancels every post before onDestroy releases the player. Each step clamps the volume to
		// [0, 1]; at 0 it stores the position and pauses, below 1 it posts itself again, and at
		// exactly 1 the loop ends, so from 0.3 with a step of -0.1 it goes 0.2, 0.1, then 0
		// (rounding may add one last step) and pauses.
		mFadeHandler.postDelayed(new Runnable() {
			public void run() {
				mMusicVolume = Math.max(0f, Math.min(1f, mMusicVolume + step));
				mMediaPlayer.setVolume(mMusicVolume, mMusicVolume);
				if (mMusicVolume == 0f) {
					mMusicPosition = mMediaPlayer.getCurrentPosition();
					mMediaPlayer.pause();
				} else if (mMusicVolume < 1f) {
					mFadeHandler.postDelayed(this, fadeSpeed);
				}
			}
		}, fadeSpeed);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shown only while the view holds a previous puzzle; the test shows it hides again after
		// one step back.
		menu.findItem(R.id.menu_gotopreviouspuzzle).setVisible(mMainView.mPreviousPuzzle != null);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_explainpuzzle:
			mMainView.toggleExplanationVisibility(false);
			return true;
		case R.id.menu_gameprogress:
			// For a managed dialog, onCreateDialog runs on the first show only, which is why the
			// figures are filled in its show listener and not at creation.
			showDialog(110);
			return true;
		case R.id.menu_gotopreviouspuzzle:
			mMainView.previousPuzzle();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * 105 asks for a rating, 109 tells that every free puzzle is played, 110 shows the game
	 * progress.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		View v;
		switch (id) {
		case 105:
			v = getLayoutInflater().inflate(R.layout.rate_this_app, null);
			v.findViewById(R.id.TvGotoMarket).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The answer is stored before the store page opens; the rating prompt reads
					// these keys.
					setPreference("asked4rating");
					dismissDialog(105);
					openStorePage("details?id=" + getPackageName());
				}
			});
			v.findViewById(R.id.TvDoItLater).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					setPreference("ask4ratinglater");
					dismissDialog(105);
				}
			});
			break;
		case 109:
			v = getLayoutInflater().inflate(R.layout.buy_full_version, null);
			v.findViewById(R.id.get_full_version).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dismissDialog(109);
					// Uri.encode escapes the app name, so spaces and other reserved characters
					// stay within the query.
					openStorePage("search?q=" + Uri.encode(getString(R.string.app_name)));
				}
			});
			v.findViewById(R.id.TvContinue_game).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dismissDialog(109);
				}
			});
			break;
		case 110:
			v = getLayoutInflater().inflate(R.layout.game_progress, null);
			v.findViewById(R.id.gameprogress_reset).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Clears every state, saves at once, and refreshes the open dialog in place.
					PuzzleGenerator.resetPuzzleStates();
					savePuzzleState();
					updateGameProgress();
				}
			});
			break;
		default:
			return null;
		}
		Dialog dialog = new ShadowDialog.Builder(this).setContentView(v).setTheme(R.style.shadowdialog).create();
		// Only the progress dialog needs filling on each show.
		if (id == 110) {
			final View progress = v;
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				public void onShow(DialogInterface d) {
					// PuzzleListAdapter drops the view while the dialog is closed
					mGameprogressView = progress;
					updateGameProgress();
				}
			});
		}
		return dialog;
	}

	/**
	 * Fills the game progress with the figures of this moment, over the puzzles that this edition
	 * serves.
	 */
	void updateGameProgress() {
		// In the lite edition only non-premium puzzles are counted; otherwise null is passed for
		// that filter.
		Boolean premium = version_lite ? Boolean.FALSE : null;
		int solved = PuzzleGenerator.getNumberOfPuzzles(this, getResources(), Puzzle.PATTERN_ANY, premium, 0, Puzzle.STATE_SOLVED);
		int failed = PuzzleGenerator.getNumberOfPuzzles(this, getResources(), Puzzle.PATTERN_ANY, premium, 0, Puzzle.STATE_PLAYED);
		int unplayed = PuzzleGenerator.getNumberOfPuzzles(this, getResources(), Puzzle.PATTERN_ANY, premium, 0, Puzzle.STATE_NEW);
		// total is a float so the ratios below are float divisions; with 1 solved, 1 failed and 13
		// new it is 15, the ratio is 100 * 1 / 15 = 6.67, shown as 6.7 %, and the pie gets 1/15
		// and 1/15.
		float total = solved + failed + unplayed;

		((TextView) mGameprogressView.findViewById(R.id.gameprogress_legendValueSolved)).setText(String.valueOf(solved));
		((TextView) mGameprogressView.findViewById(R.id.gameprogress_legendValueWrong)).setText(String.valueOf(failed));
		((TextView) mGameprogressView.findViewById(R.id.gameprogress_legendValueNew)).setText(String.valueOf(unplayed));
		((TextView) mGameprogressView.findViewById(R.id.gameprogress_solved_ratio)).setText(
				getString(R.string.solved_puzzles) + ": " + DrareVexTools.round(100 * solved / total, 1) + " %");
		((TextView) mGameprogressView.findViewById(R.id.gameprogress_played_puzzles)).setText(
				getString(R.string.played_puzzles) + ": " + (solved + failed) + " / " + (int) total);
		((GLPieChartView) mGameprogressView.findViewById(R.id.gameprogress_chart)).setPieData(solved / total, failed / total,
				getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

		ListView list = (ListView) mGameprogressView.findViewById(R.id.gameprogress_puzzlelist);
		// A new adapter each time, over the whole list that getPuzzles returns; the tests count
		// premium rows in it as well.
		list.setAdapter(new PuzzleListAdapter(this, PuzzleGenerator.getPuzzles(this, getResources(), version_lite)));
	}

	/**
	 * Stores true under key and commits at once.
	 */
	void setPreference(String key) {
		SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit();
		editor.putBoolean(key, true);
		editor.commit();
	}

	void openStorePage(String query) {
		// Every store page is opened as an ACTION_VIEW intent on a market URI built from query.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + query)));
	}
}
