/*
 * A custom View that shows one puzzle at a time inside a host RelativeLayout and manages the
 * overlays around it: the hint and solution explanation panel, the sound toggle, the menu button,
 * and the success and fail banners. The host activity (cast to IQFitFun) hands over these layouts
 * through the set...Views methods and setMainLayout. Drawing passes then build the first puzzle
 * layout through PuzzleGenerator once a difficulty above zero is set, and nextPuzzle rebuilds it
 * on each change. The two "outfaded" flags record which explanation parts are open; they are saved
 * to and restored from a Bundle and decide what is shown again after a rebuild. Sound choice,
 * puzzle counter and first-run flags are kept in the activity's SharedPreferences.
 */
package com.drarevex.iq_fitfun;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Random;

public class IQFitFunView extends View {
    private int  mMode = RUNNING;
    public final static int RUNNING = 0;
    public final static int PAUSE   = 0;
    /**
     * Sound type codes for playSound, which maps each one to a sound id held by the activity; any
     * other value plays nothing.
     */
    public final static int SOUND_SUCCESS = 10;
    public final static int SOUND_FAIL = 20;
    public final static int SOUND_ACTION = 30;
    
    private Paint  mPaint = new Paint();
    
	/**
	 * Copy of getContext(), refreshed at the start of every onDraw and cast to IQFitFun or
	 * Activity by most other methods.
	 */
	Context mContext;
	/**
	 * Its id selects the "hint_", "expl_" and "expl_img_" resources, and its id, seq_no, pattern
	 * and failed answers are written by saveState.
	 */
	Puzzle mCurrentPuzzle; 
	// Previous puzzle, so the player can go back to it.
	Puzzle mPreviousPuzzle; 
	/**
	 * Zero means no type has been chosen yet; see setPreferences.
	 */
	int mPuzzleType;
	/**
	 * Taken from the preference "seq_no" in setPreferences, or from the puzzle passed to
	 * setPuzzle.
	 */
	int mSeqNo = 0; 
	int mleft, mtop;
	/**
	 * Gates playSound and is stored as "soundon" by toggleSound.
	 */
	Boolean mSoundOn = false;
	/**
	 * One-shot flag consumed by the next onDraw, which clears it, sets mAllPuzzlesPlayed, stores
	 * "allpuzzlesplayed" and shows dialog 109.
	 */
	Boolean mShowBuyFullVersion = false;
	public Boolean mAllPuzzlesPlayed = false;
	ImageView mEmbeddedMenuImageView;
	TableLayout mEmbeddedMenuViewTable;
	ImageView mSoundOnOffImageView;
	TableLayout mSoundOnOffImageViewTable;
	TableLayout mExplanationImageViewShowHideTable;
	TextView mExplanationHintTextView;
	TextView mExplanationSolutionTextView;
	ImageView mExplanationSolutionImageViewShowHide;
	ImageView mExplanationSolutionImageView;
	RelativeLayout mSuccessRelativeLayout;
	RelativeLayout mFailRelativeLayout;
	RelativeLayout mPuzzleRelativeLayout;
	RelativeLayout mExplanationRelativeLayout;
	RelativeLayout mMainLayout;
	int mAnswerRight = 0;
	/**
	 * Zero means no difficulty is chosen, and onDraw builds no puzzle layout while it stays zero.
	 */
	int mDifficulty = 0; 
	Boolean mGameStarted = false;
	/**
	 * Set by propagateFail; this class only saves and restores it.
	 */
	Boolean mAnswerFailed = false;
	/**
	 * True means the panel is faded out. Both flags start true, so nothing opens on the first
	 * draw.
	 */
	Boolean mExplanationOutfaded = true;
	Boolean mExplanationSolutionOutfaded = true;
    
    public void OnDownloadDone() {
    	invalidate();
    }
    
	/**
	 * Only the attribute constructors exist, so the view comes from a layout inflation, and the
	 * setter methods must run before a puzzle can be drawn.
	 */
	public IQFitFunView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IQFitFunView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Draws nothing beyond the superclass. Each pass is used as the trigger to build the puzzle
	 * layout lazily and to restore an explanation panel that state says is open.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mContext = this.getContext();
		if(mShowBuyFullVersion) {
			mShowBuyFullVersion = false;
			mAllPuzzlesPlayed = true;
			SharedPreferences settings = ((IQFitFun)getContext()).getSharedPreferences(IQFitFun.PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("allpuzzlesplayed", true);
			editor.commit();
			 
			((IQFitFun)mContext).showDialog(109);

		}
		
		// A layout is built only on the first pass after it was cleared (at start or by
		// SetDifficulty) and once a difficulty is set; later passes take the else branch.
		if (mPuzzleRelativeLayout == null && mDifficulty > 0 ) 
		{
			Activity act = (Activity)getContext();
			mPuzzleRelativeLayout = PuzzleGenerator.getNewPuzzle(
					this, 
					act, 
					mPuzzleType, 
					mDifficulty, 
					mContext, 
					getResources(),
	    			IQFitFun.version_lite);
		
	    	// A positive sGbPadLeft is the switch that applies all four static paddings; the same
	    	// test guards each button table below.
	    	if(IQFitFun.sGbPadLeft>0)
	    	{
	    		mPuzzleRelativeLayout.setPadding(IQFitFun.sGbPadLeft, IQFitFun.sGbPadTop, IQFitFun.sGbPadRight, IQFitFun.sGbPadBottom);
	    	}
	    	
			mMainLayout.addView(mPuzzleRelativeLayout);
			
			startAnimation(mPuzzleRelativeLayout, 0, R.anim.fade_in_slow, false, false);
			
			// Restored state may say the explanation was open while the panel is not visible; it
			// is reopened here with the slow solution animation.
			if (mExplanationOutfaded == false && mExplanationRelativeLayout != null && mExplanationRelativeLayout.getVisibility() != View.VISIBLE) {
				toggleExplanationVisibility(true);
			}
			
			DrareVexTools.adjustTableLayoutSize(mExplanationImageViewShowHideTable, 0.65f);
			
	    	if(IQFitFun.sGbPadLeft>0)
	    	{
	    		mExplanationImageViewShowHideTable.setPadding(0, 0, 0, IQFitFun.sGbPadBottom);
	 
                ViewGroup.LayoutParams frame = mExplanationImageViewShowHideTable.getLayoutParams();
                
                // getWidth() is 0 before the table is laid out, so the resize is skipped then.
                // Otherwise each side is divided by 1.5 and the bottom padding is added to the
                // height, e.g. 150x90 with padding 12 becomes 100x72.
                if (mExplanationImageViewShowHideTable.getWidth() > 0)
                {
	                frame.width = (int)((float)mExplanationImageViewShowHideTable.getWidth() / 1.5f);
                    frame.height = (int)((float)mExplanationImageViewShowHideTable.getHeight() / 1.5f) + IQFitFun.sGbPadBottom;

	                mExplanationImageViewShowHideTable.setLayoutParams(frame);
                }
	    	}
			mExplanationImageViewShowHideTable.setVisibility(View.VISIBLE);
			mExplanationImageViewShowHideTable.bringToFront();

			DrareVexTools.adjustTableLayoutSize(mSoundOnOffImageViewTable, 0.57f);

	    	if(IQFitFun.sGbPadLeft>0)
	    	{
	    		mSoundOnOffImageViewTable.setPadding(0, 0, 0, 0);
	 
                ViewGroup.LayoutParams frame = mSoundOnOffImageViewTable.getLayoutParams();
                
                if (mSoundOnOffImageViewTable.getWidth() > 0)
                {
	                frame.width = (int)((float)mSoundOnOffImageViewTable.getWidth() / 1.5f);
                    frame.height = (int)((float)mSoundOnOffImageViewTable.getHeight() / 1.5f);

                    mSoundOnOffImageViewTable.setLayoutParams(frame);
                }
	    	}
			mSoundOnOffImageViewTable.setVisibility(View.VISIBLE);
			mSoundOnOffImageViewTable.bringToFront();
			
			DrareVexTools.adjustTableLayoutSize(mEmbeddedMenuViewTable, 0.57f);

	    	if(IQFitFun.sGbPadLeft>0)
	    	{
	    		mEmbeddedMenuViewTable.setPadding(0, 0, 0, IQFitFun.sGbPadBottom);
	 
                ViewGroup.LayoutParams frame = mEmbeddedMenuViewTable.getLayoutParams();
                
                if (mEmbeddedMenuViewTable.getWidth() > 0)
                {
	                frame.width = (int)((float)mEmbeddedMenuViewTable.getWidth() / 1.5f);
                    frame.height = (int)((float)mEmbeddedMenuViewTable.getHeight() / 1.5f) + IQFitFun.sGbPadBottom;

                    mEmbeddedMenuViewTable.setLayoutParams(frame);
                }
	    	}

			mEmbeddedMenuViewTable.setVisibility(View.VISIBLE);
			mEmbeddedMenuViewTable.bringToFront();
			
			// These lookups need the panel passed to setExplanationViews, as do the other
			// explanation fields used here.
			DrareVexTools.adjustTableLayoutSize((TableLayout)mExplanationRelativeLayout.findViewById(R.id.ExplanationHide_table) , 0.45f);
			DrareVexTools.adjustTableLayoutSize((TableLayout)mExplanationRelativeLayout.findViewById(R.id.SolutionShowHide_table) , 0.55f);
						
			if (mPaint == null) {
				mPaint = new Paint();
			}
			mPaint.setColor(0xFFEAF1F6);

			// The puzzle is raised first; the branch below then puts either the open explanation
			// panel or the three buttons above it.
			mPuzzleRelativeLayout.bringToFront();
			
			// With the explanation open, the three buttons are hidden so that only the panel's own
			// controls are reachable; otherwise all three are shown on top.
			if (mExplanationOutfaded == false) {
				mExplanationImageViewShowHideTable.setVisibility(View.INVISIBLE);
				mSoundOnOffImageViewTable.setVisibility(View.INVISIBLE);
				mEmbeddedMenuViewTable.setVisibility(View.INVISIBLE);
				
				mExplanationRelativeLayout.bringToFront();
				startAnimation(mExplanationRelativeLayout, 0, R.anim.fade_in_fast, false, false);
			} else {
				mExplanationImageViewShowHideTable.setVisibility(View.VISIBLE);
				mExplanationImageViewShowHideTable.bringToFront();
				mSoundOnOffImageViewTable.setVisibility(View.VISIBLE);
				mSoundOnOffImageViewTable.bringToFront();
				mEmbeddedMenuViewTable.setVisibility(View.VISIBLE);
				mEmbeddedMenuViewTable.bringToFront();
			}
			
		} else if (mExplanationOutfaded == false && mExplanationRelativeLayout != null && mExplanationRelativeLayout.getVisibility() != View.VISIBLE) {
				// Later passes: reopens an explanation that is flagged open but not visible, for
				// example after restoreState.
				toggleExplanationVisibility(true);
		}
       
	}

	
	/**
	 * The first call only records the type. A later call with a different type drops the current
	 * puzzle and rebuilds through nextPuzzle(false); the same type again changes nothing but the
	 * sequence number. mSeqNo is reloaded in every case, defaulting to 0 in the lite version and
	 * to 9999 otherwise.
	 */
	public void setPreferences(int puzzletype) {
		if (mPuzzleType == 0) {
			mPuzzleType = puzzletype;
		}
		else if (mPuzzleType != puzzletype) {
			mPuzzleType = puzzletype;
			mCurrentPuzzle = null;
			nextPuzzle(false);
		}
		SharedPreferences settings = ((IQFitFun)getContext()).getSharedPreferences(IQFitFun.PREFERENCES, Context.MODE_PRIVATE);
		if (IQFitFun.version_lite) {
			mSeqNo = settings.getInt("seq_no", 0);
		} else {
			// show latest puzzle
			mSeqNo = settings.getInt("seq_no", 9999);
		}
	}
    
	/**
	 * Runs up to two animations on v in turn. A non-zero anim1_resId plays first, and its end
	 * listener calls this method again with 0 in its place, so anim2 follows; with 0, only anim2
	 * plays. If nextPuzzleOnEnd is true, the end of anim2 calls nextPuzzle(false). For example,
	 * fade_in, fade_out_fast, true makes a banner appear, vanish and then bring the next puzzle. A
	 * null v does nothing.
	 */
	private void startAnimation(View v, int anim1_resId, int anim2_resId, Boolean nextPuzzleOnEnd, Boolean fillAfter) {
		if (v != null) {
			
			v.bringToFront();
			
			if (anim1_resId != 0) {

				Animation anim = AnimationUtils.loadAnimation(getContext(), anim1_resId);
				// With fillAfter true the final frame stays applied after the end; the solution
				// fade-outs use this.
				anim.setFillAfter(fillAfter);
				v.setAnimation(anim);

				// Final copies let the anonymous listener pass the same arguments into the second
				// call.
				final View v_final = v;
				final int anim2_resId_final = anim2_resId;
				final Boolean nextPuzzleOnEnd_final = nextPuzzleOnEnd;
				final Boolean fillAfter_final = fillAfter;
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation arg0) {
						startAnimation(v_final, 0, anim2_resId_final, nextPuzzleOnEnd_final, fillAfter_final);
					}
				});
				v.startAnimation(anim);
			}
			else
			{
				Animation anim = AnimationUtils.loadAnimation(getContext(), anim2_resId);
				anim.setFillAfter(fillAfter);
				v.setAnimation(anim);
				
				if (nextPuzzleOnEnd) {
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation arg0) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation arg0) {
							nextPuzzle(false);
						}
					});
				}
				v.startAnimation(anim);
			}
		}
	}
	
	/**
	 * Consumes every touch event by returning true. On ACTION_DOWN it stores "app_firsttime" =
	 * false the first time mGameStarted is false, and it requests a redraw so onDraw can build a
	 * pending puzzle.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (mGameStarted == false) {
				mGameStarted  = true; 
				SharedPreferences settings = ((IQFitFun)getContext()).getSharedPreferences(IQFitFun.PREFERENCES, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("app_firsttime", false);
				editor.commit();
			}
			invalidate();
		}
		return true;
	}
	
	
	/**
	 * Only one step back is stored: the slot is cleared, so a second call in a row leaves the
	 * current puzzle null before the rebuild.
	 */
	public void previousPuzzle() {
		mCurrentPuzzle = mPreviousPuzzle;
		mPreviousPuzzle = null;
		nextPuzzle(false);
	}
	
    /**
     * Rebuilds with the size-change path: shorter fades, and an open explanation stays open.
     */
    public void renderCurrentPuzzle() {
		nextPuzzle(true);
	}
	
	/**
	 * The current puzzle moves to the previous slot only when it is non-null, so a stored previous
	 * puzzle is not wiped by null. p must be non-null because its seq_no is read.
	 */
	public void setPuzzle(Puzzle p) {
		if (mCurrentPuzzle != null) {
			mPreviousPuzzle = mCurrentPuzzle; 
		}
		mCurrentPuzzle = p;
		mSeqNo = p.seq_no;
		nextPuzzle(false);
	}
	
    /**
     * Fades out and removes the old puzzle layout, asks PuzzleGenerator for a new one from
     * mPuzzleType and mDifficulty, adds and fades it in, counts it in the preferences, and raises
     * the three buttons. The flag selects the fade speeds and how the explanation panel is
     * handled; mMainLayout and the explanation views must already be set.
     */
    public void nextPuzzle(boolean isRenderAfterSizeChange) {
		Boolean toggleExplVis = false;
		
		if (isRenderAfterSizeChange) {
			startAnimation(mPuzzleRelativeLayout, 0, R.anim.fade_out_very_fast, false, false);
		} else {
			startAnimation(mPuzzleRelativeLayout, 0, R.anim.fade_out_medium_fast, false, false);
		}

		Activity act = (Activity)getContext();
		
		mMainLayout.removeView(mPuzzleRelativeLayout); 
		mPuzzleRelativeLayout = null;
		mPuzzleRelativeLayout = PuzzleGenerator.getNewPuzzle(
				this, 
				act, 
				mPuzzleType, 
				mDifficulty, 
				mContext, 
				getResources(),
    			IQFitFun.version_lite);
		
    	if(IQFitFun.sGbPadLeft>0)
    	{
    		mPuzzleRelativeLayout.setPadding(IQFitFun.sGbPadLeft, IQFitFun.sGbPadTop, IQFitFun.sGbPadRight, IQFitFun.sGbPadBottom);
    	}
    	
		mMainLayout.addView(mPuzzleRelativeLayout);
		
		// For a new puzzle, an open panel is closed and an expanded solution is toggled with the
		// fast animation. With the panel closed, a solution still flagged open is toggled with the
		// slow one.
		if (isRenderAfterSizeChange == false) {
			if (mExplanationRelativeLayout.getVisibility() == View.VISIBLE) {
				toggleExplanationVisibility(false);
				if (mExplanationSolutionOutfaded == false) {
					toggleExplanationSolutionVisibility(false);
				}
			} else {
				if (mExplanationSolutionOutfaded == false) {
					toggleExplanationSolutionVisibility(true);
				}
			}
		} else {
			// After a size change, an open panel is closed here and reopened at the end, once the
			// buttons are visible again. The reopen hides the buttons, reloads the hint and leaves
			// the panel on top.
			if (mExplanationRelativeLayout.getVisibility() == View.VISIBLE) {
				toggleExplVis = true;
				toggleExplanationVisibility(true);
			} 
		}
		
		// keep the puzzle above the explanation layout
		mPuzzleRelativeLayout.bringToFront();
		
		SharedPreferences settings = (mContext.getSharedPreferences(IQFitFun.PREFERENCES,Context.MODE_PRIVATE));
		SharedPreferences.Editor puzzleCounterEditor = settings.edit();
		// Reads the stored count (0 if absent), adds one and commits it, so the checks below read
		// the new value.
		puzzleCounterEditor.putInt("user_puzzlecounter", mContext.getSharedPreferences(IQFitFun.PREFERENCES,Context.MODE_PRIVATE).getInt("user_puzzlecounter", 0) + 1);
		puzzleCounterEditor.commit();

		// Runs only when appmarket is 1 and "asked4rating" is unset. The threshold is 70, or 35 in
		// lite. With "ask4ratinglater" set, dialog 105 opens at each multiple of the threshold
		// (35, 70, 105 in lite); without it, dialog 105 opens at every puzzle once the count
		// exceeds the threshold (36, 37 and on in lite).
		if (IQFitFun.appmarket == 1 && !mContext.getSharedPreferences(IQFitFun.PREFERENCES,Context.MODE_PRIVATE).getBoolean("asked4rating", false)) {
			int ask_treshold = 70;
			if (IQFitFun.version_lite) {
				ask_treshold = 35;  
			} 
			if (mContext.getSharedPreferences(IQFitFun.PREFERENCES,Context.MODE_PRIVATE).getBoolean("ask4ratinglater", false)) 
			{
				if (mContext.getSharedPreferences(IQFitFun.PREFERENCES,Context.MODE_PRIVATE).getInt("user_puzzlecounter", 0) % ask_treshold == 0) {
					((IQFitFun)mContext).showDialog(105); 
				}
			} 
			else 
			{
				if (mContext.getSharedPreferences(IQFitFun.PREFERENCES,Context.MODE_PRIVATE).getInt("user_puzzlecounter", 0) > ask_treshold) {
					((IQFitFun)mContext).showDialog(105);
				}
			}
		}

		if (isRenderAfterSizeChange) {
			startAnimation(mPuzzleRelativeLayout, 0, R.anim.fade_in_fast, false, false);
		} else {
			startAnimation(mPuzzleRelativeLayout, 0, R.anim.fade_in_slow, false, false);
		}
		
		mExplanationImageViewShowHideTable.setVisibility(View.VISIBLE);
		mExplanationImageViewShowHideTable.bringToFront();
		mSoundOnOffImageViewTable.setVisibility(View.VISIBLE);
		mSoundOnOffImageViewTable.bringToFront();
		mEmbeddedMenuViewTable.setVisibility(View.VISIBLE);
		mEmbeddedMenuViewTable.bringToFront();
		
		if (toggleExplVis) {
			toggleExplanationVisibility(true);
		}
		
		invalidate();
	}
	
	/**
	 * Container that every puzzle layout is added to and removed from; it must be set before the
	 * first puzzle is built.
	 */
	public void setMainLayout(RelativeLayout layout) {
		mMainLayout = layout;
	}
	
	/**
	 * Wires the explanation panel rl. tlsh is the button that opens it, and tlh closes it from
	 * inside. Both call toggleExplanationVisibility, which opens or closes depending on the
	 * panel's current visibility. The solution text is emptied and sized 0x0, so the collapsed
	 * solution takes no space. Panel, solution and opener start hidden until onDraw or nextPuzzle
	 * shows the opener.
	 */
	public void setExplanationViews(RelativeLayout rl, TableLayout tlsh, TableLayout tlh) {
	
		mExplanationRelativeLayout = rl;

    	if(IQFitFun.sGbPadLeft>0)
    	{
    		// The panel gets a third of the top padding, e.g. 90 becomes 30.
    		mExplanationRelativeLayout.setPadding(IQFitFun.sGbPadLeft, IQFitFun.sGbPadTop/3, IQFitFun.sGbPadRight, IQFitFun.sGbPadBottom);
    	}
		
		tlh.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				playSound(IQFitFunView.SOUND_ACTION);
				toggleExplanationVisibility(false);
			}
		});

		TextView tv;

		tv = (TextView)mExplanationRelativeLayout.findViewById(R.id.HintTitle);
		DrareVexTools.format_textviewtext(tv, false, true);

		mExplanationHintTextView = (TextView)mExplanationRelativeLayout.findViewById(R.id.HintText);
		DrareVexTools.format_textviewtext(mExplanationHintTextView, false, true);
		
		tv = (TextView)mExplanationRelativeLayout.findViewById(R.id.SolutionTitle);
		DrareVexTools.format_textviewtext(tv, false, true);
		
		mExplanationSolutionTextView = (TextView)mExplanationRelativeLayout.findViewById(R.id.SolutionText);
		DrareVexTools.format_textviewtext(mExplanationSolutionTextView, false, true);
		
		mExplanationSolutionImageView = (ImageView)mExplanationRelativeLayout.findViewById(R.id.SolutionImage);
		mExplanationSolutionTextView.setText("");
		ViewGroup.LayoutParams frame = mExplanationSolutionTextView.getLayoutParams();
		frame.width = 0;
		frame.height = 0;
		mExplanationSolutionTextView.setLayoutParams(frame);
		
		mExplanationSolutionTextView.setVisibility(View.INVISIBLE);
		mExplanationSolutionImageView.setVisibility(View.INVISIBLE);
		mExplanationRelativeLayout.setVisibility(View.INVISIBLE);	
		
		mExplanationSolutionImageViewShowHide = (ImageView)mExplanationRelativeLayout.findViewById(R.id.SolutionShowHide);
		
		mExplanationSolutionImageViewShowHide.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				playSound(IQFitFunView.SOUND_ACTION);
			    toggleExplanationSolutionVisibility(false);
			}
		});
		
		mExplanationImageViewShowHideTable = tlsh; 
		mExplanationImageViewShowHideTable.setVisibility(View.INVISIBLE);

		mExplanationImageViewShowHideTable.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				playSound(IQFitFunView.SOUND_ACTION);
				toggleExplanationVisibility(false);
			}
		});

		DrareVexTools.addFocusStateHandlerToView(tlh, getContext(), R.anim.focus_set_small);
		DrareVexTools.addFocusStateHandlerToView(mExplanationImageViewShowHideTable, getContext(), R.anim.focus_set_small);
		DrareVexTools.addFocusStateHandlerToView(mExplanationSolutionImageViewShowHide, getContext(), R.anim.focus_set_small);

		// Gives the solution show/hide button initial focus; toggleExplanationVisibility does the
		// same each time the panel opens.
		mExplanationSolutionImageViewShowHide.requestFocus();

	}
	
	/**
	 * Formats the banner text and hides the banner until celebrateSuccess shows it.
	 */
	public void setSuccessRelativeLayout(RelativeLayout rls) {
		mSuccessRelativeLayout = rls;
		
		TextView tv;
		tv = (TextView)mSuccessRelativeLayout.findViewById(R.id.success_text);
		DrareVexTools.format_textviewtext(tv, false, true);
		
		mSuccessRelativeLayout.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Formats the banner text and hides the banner until propagateFail shows it.
	 */
	public void setFailRelativeLayout(RelativeLayout rlf) {
		mFailRelativeLayout = rlf;
		
		TextView tv;
		tv = (TextView)mFailRelativeLayout.findViewById(R.id.fail_text);
		DrareVexTools.format_textviewtext(tv, false, true);
		
		mFailRelativeLayout.setVisibility(View.INVISIBLE);
	}
	
	

	/**
	 * The icon follows the initial state. On a click, playSound runs before toggleSound, so the
	 * click is heard only when sound was already on, that is, when switching it off.
	 */
	public void setSoundView(TableLayout soundTl, ImageView sound, Boolean soundOn) {
		mSoundOnOffImageViewTable = soundTl;
		mSoundOnOffImageView = sound;
		mSoundOn = soundOn;
		if (soundOn) {
			mSoundOnOffImageView.setImageResource(R.drawable.icon_sound_on);
		} else {
			mSoundOnOffImageView.setImageResource(R.drawable.icon_sound_off);
		}
		mSoundOnOffImageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				playSound(IQFitFunView.SOUND_ACTION);
				toggleSound();
			}
		});
		
		DrareVexTools.addFocusStateHandlerToView(mSoundOnOffImageView, getContext(), R.anim.focus_set_small);
	}
	
	/**
	 * A click opens the activity's options menu; the menu entries are not built here.
	 */
	public void setEmbeddedMenuViews(TableLayout menuTl,  ImageView menu) {
		mEmbeddedMenuViewTable = menuTl;
		mEmbeddedMenuImageView = menu;
		mEmbeddedMenuImageView.setImageResource(R.drawable.icon_menu);
		mEmbeddedMenuViewTable.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				Activity act = (Activity)mContext;
				act.openOptionsMenu();
			}
		});
		
		DrareVexTools.addFocusStateHandlerToView(mEmbeddedMenuViewTable, getContext(), R.anim.focus_set_small);
	}
	
	/**
	 * Removing and clearing the layout makes onDraw build a new one; puzzles picked from then on
	 * are of the new difficulty.
	 */
	public void SetDifficulty(int dfk) {
		mDifficulty = dfk;
		// mMainLayout must be set. The layout is rebuilt on the next draw only if dfk is above
		// zero.
		mMainLayout.removeView(mPuzzleRelativeLayout);
		mPuzzleRelativeLayout = null;
		invalidate();
	}
	
	public void SetGameStarted(Boolean gs) {
		mGameStarted = gs;
	}
	
	public Boolean GetGameStarted() {
		return mGameStarted;
	}
	
	/**
	 * Puzzle keys are written only for non-null puzzles. A missing int reads back as 0, so
	 * restoreState treats pattern 0 as "no puzzle". currentMediaPosition is stored unchanged for
	 * the caller.
	 */
	public Bundle saveState(int currentMediaPosition) {
		Bundle clickstatus = new Bundle();
		
		if (mCurrentPuzzle != null) {
			clickstatus.putInt("puzzleid", mCurrentPuzzle.id);
			clickstatus.putInt("seqno", mCurrentPuzzle.seq_no);
			clickstatus.putInt("puzzlepattern", mCurrentPuzzle.pattern);
			saveFailedAnswers(clickstatus);
		}
		
		if (mPreviousPuzzle != null) {
			clickstatus.putInt("previouspuzzleid", mPreviousPuzzle.id);
			clickstatus.putInt("previousseqno", mPreviousPuzzle.seq_no);
			clickstatus.putInt("previouspuzzlepattern", mPreviousPuzzle.pattern);
		}

		clickstatus.putInt("difficulty", mDifficulty);
		clickstatus.putInt("currentmediaposition", currentMediaPosition);
		clickstatus.putBoolean("gamestarted", mGameStarted);
		clickstatus.putBoolean("answerfailed", mAnswerFailed);
		
		clickstatus.putBoolean("explanation_outfaded", mExplanationOutfaded);
		clickstatus.putBoolean("explanation_solution_outfaded", mExplanationSolutionOutfaded);
		
		return clickstatus;
	}
	
	/**
	 * Each failed answer from 1 to 5 is stored under its own key with its own number as value.
	 * Other numbers are dropped, and a duplicate rewrites the same key.
	 */
	public void saveFailedAnswers(Bundle status) {
		for( Integer no : mCurrentPuzzle.failedAnswer ) {
		
			switch(no) {
			case 1:
				status.putInt("failed_answer_1", no);
				break;
			case 2:
				status.putInt("failed_answer_2", no);
				break;
			case 3:
				status.putInt("failed_answer_3", no);
				break;
			case 4:
				status.putInt("failed_answer_4", no);
				break;
			case 5:
				status.putInt("failed_answer_5", no);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Only fields are restored; no views are touched. The next onDraw and nextPuzzle act on the
	 * restored flags. Restored puzzles carry only id, seq_no and pattern, plus failed answers for
	 * the current one, and a saved pattern of 0 restores as null.
	 */
	public void restoreState(Bundle statedata) {
		 
		 mGameStarted = statedata.getBoolean("gamestarted");
		 
		 // restore current puzzle from saved attributes
		 if ( statedata.getInt("puzzlepattern") != 0) {
			 mCurrentPuzzle = new Puzzle();
			 mCurrentPuzzle.id = statedata.getInt("puzzleid");
			 mCurrentPuzzle.seq_no = statedata.getInt("seqno");
			 mCurrentPuzzle.pattern = statedata.getInt("puzzlepattern");
			 restoreFailedAnswers(statedata, mCurrentPuzzle);
		 } else {
			 mCurrentPuzzle = null;
		 }
		
		 if ( statedata.getInt("previouspuzzlepattern") != 0) {
			 mPreviousPuzzle = new Puzzle();
			 mPreviousPuzzle.id = statedata.getInt("previouspuzzleid");
			 mPreviousPuzzle.seq_no = statedata.getInt("previousseqno");
			 mPreviousPuzzle.pattern = statedata.getInt("previouspuzzlepattern");
		 } else {
			 mPreviousPuzzle = null;
		 }
		
		 mAnswerFailed = statedata.getBoolean("answerfailed");
		 mDifficulty = statedata.getInt("difficulty");

		 mExplanationOutfaded = statedata.getBoolean("explanation_outfaded");
		 mExplanationSolutionOutfaded = statedata.getBoolean("explanation_solution_outfaded");
	}
	
	/**
	 * Absent keys read as 0 and are skipped, so only the stored numbers are appended, in the order
	 * 1 to 5.
	 */
	public void restoreFailedAnswers(Bundle statedata, Puzzle puzzle) {
		if (statedata.getInt("failed_answer_1") != 0) {
			puzzle.failedAnswer.add(statedata.getInt("failed_answer_1"));
		}
		if (statedata.getInt("failed_answer_2") != 0) {
			puzzle.failedAnswer.add(statedata.getInt("failed_answer_2"));
		}
		if (statedata.getInt("failed_answer_3") != 0) {
			puzzle.failedAnswer.add(statedata.getInt("failed_answer_3"));
		}
		if (statedata.getInt("failed_answer_4") != 0) {
			puzzle.failedAnswer.add(statedata.getInt("failed_answer_4"));
		}
		if (statedata.getInt("failed_answer_5") != 0) {
			puzzle.failedAnswer.add(statedata.getInt("failed_answer_5"));
		}
	}
	
	public void setMode( int nMode) {
		mMode = nMode;
	}
	
	/**
	 * Picks one of three strings with equal chance, from a solved set or a not-solved set. The
	 * text is then shrunk to fit three fifths of the display width, e.g. 1080 gives 648.
	 */
	private void updateSuccessText(Boolean solved) {
		
		String s;
		
		Activity act = (Activity)mContext;
		Display display = ((WindowManager)act.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

	    Random RNG = new Random();
	    TextView tv = (TextView)mSuccessRelativeLayout.findViewById(R.id.success_text);

	    if (solved) {
			switch(RNG.nextInt(3)) {
		    	case 0:
		    		tv.setText(R.string.success_good);
		    		break;
		    	case 1:
		    		tv.setText(R.string.success_verygood);
		    		break;
		    	case 2:
		    		tv.setText(R.string.success_terrific);
		    		break;
			}
	    } else {
	    	switch(RNG.nextInt(3)) {
	    	case 0:
	    		tv.setText(R.string.success_go_on);
	    		break;
	    	case 1:
	    		tv.setText(R.string.success_done);
	    		break;
	    	case 2:
	    		tv.setText(R.string.success_next);
	    		break;
		}
	    }
	    
	    s = tv.getText().toString();
		DrareVexTools.shrinkText(tv, (DrareVexTools.getSize(display, false).x * 3) / 5, s);
	}
	
	/**
	 * Sets the answer_fail text and shrinks it to three fifths of the display width, as
	 * updateSuccessText does.
	 */
	private void updateFail() {
		
		String s;
		
		Activity act = (Activity)mContext;
		Display display = ((WindowManager)act.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
	    Random RNG = new Random();
	    TextView tv = (TextView)mFailRelativeLayout.findViewById(R.id.fail_text);
	    
		switch(RNG.nextInt(2)) {
	    	case 0:
	    		tv.setText(R.string.answer_fail);
	    		break;
	    	case 1:
	    		tv.setText(R.string.answer_fail);
	    		break;
	    	case 2:
	    		tv.setText(R.string.answer_fail);
	    		break;
		}
		
		s = tv.getText().toString();
		DrareVexTools.shrinkText(tv, (DrareVexTools.getSize(display, false).x * 3) / 5, s);
	}

	/**
	 * The open or closed state is read from the solution text's visibility. Closing empties the
	 * text, sizes text and image to 0x0, shows the expand icon, fades both out with fillAfter and
	 * sets the flag. Opening needs a non-null mCurrentPuzzle.
	 */
	public void toggleExplanationSolutionVisibility (Boolean slowAnimation) {
		
		Activity act = (Activity)mContext;
		Display display = ((WindowManager)act.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (mExplanationSolutionTextView.getVisibility() == View.VISIBLE) {
			mExplanationSolutionImageViewShowHide.setImageResource(R.drawable.icon_expand);
			
			ViewGroup.LayoutParams frame = mExplanationSolutionImageView.getLayoutParams();
			frame.width = 0;
			frame.height = 0;
			mExplanationSolutionImageView.setLayoutParams(frame);
			
			mExplanationSolutionTextView.setText("");
			frame = mExplanationSolutionTextView.getLayoutParams();
			frame.width = 0;
			frame.height = 0;
			mExplanationSolutionTextView.setLayoutParams(frame);
			
			mExplanationSolutionTextView.setVisibility(View.INVISIBLE);
			if (slowAnimation) {
				startAnimation(mExplanationSolutionTextView, 0, R.anim.fade_out_slow, false, true);
			} else {
				startAnimation(mExplanationSolutionTextView, 0, R.anim.fade_out_fast, false, true);
			}
			mExplanationSolutionImageView.setVisibility(View.INVISIBLE);
			if (slowAnimation) {
				startAnimation(mExplanationSolutionImageView, 0, R.anim.fade_out_slow, false, true);
			} else {
				startAnimation(mExplanationSolutionImageView, 0, R.anim.fade_out_fast, false, true);
			}
			
			mExplanationSolutionOutfaded = true;
		} else {
			// getIdentifier returns 0 when no string resource has the name, e.g. puzzle id 42
			// looks up "expl_42", and the fallback text is shown then.
			int id_expl_solution_txt = getResources().getIdentifier("expl_" + String.valueOf(mCurrentPuzzle.id), "string", mContext.getPackageName());
			CharSequence cs;
			String text;
			if (id_expl_solution_txt > 0) {
				cs = mContext.getText(id_expl_solution_txt);
				if (cs != null) {
					text = cs.toString();
				} else {
					text = "no solution explanation exists";
				}
			} else {
				text = "no solution explanation exists";
			}
			
			ViewGroup.LayoutParams frame = mExplanationSolutionTextView.getLayoutParams();
			frame.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			frame.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			mExplanationSolutionTextView.setLayoutParams(frame);
			
			mExplanationSolutionTextView.setText(text);
			
			
			// Load the image into the still invisible ImageView before it is
			// faded in by startAnimation.
			int id_img_txt = getResources().getIdentifier("expl_img_" + String.valueOf(mCurrentPuzzle.id), "string", mContext.getPackageName());
			
			// The string "expl_img_<id>" holds the name of a drawable. The image is sized square
			// at a fifth of the shorter display side, e.g. 720x1280 gives 144x144. Without that
			// string it is set to GONE and 0x0.
			frame = mExplanationSolutionImageView.getLayoutParams();
			
			if (id_img_txt > 0) {
				int id_img = getResources().getIdentifier((String)mContext.getText(id_img_txt), "drawable", mContext.getPackageName());
				mExplanationSolutionImageView.setImageDrawable(DrareVexTools.getScaledImageFromResource(mContext, getResources(), id_img));
				
				int displayWidth = DrareVexTools.getSize(display, false).x;
				int displayHeight = DrareVexTools.getSize(display, false).y;
				
				if (displayHeight > displayWidth) {
					frame.width = displayWidth/5;
					frame.height = frame.width;
				} else {
					frame.width = displayHeight/5;
					frame.height = frame.width;
				}

				mExplanationSolutionImageView.setVisibility(View.INVISIBLE);
				startAnimation(mExplanationSolutionImageView, 0, R.anim.fade_in_fast, false, false);
			} else {
				mExplanationSolutionImageView.setVisibility(View.GONE);
				
				frame.width = 0;
				frame.height = 0;
			}
			mExplanationSolutionImageView.setLayoutParams(frame);
			
			mExplanationSolutionImageViewShowHide.setImageResource(R.drawable.icon_collapse);
			mExplanationSolutionTextView.setVisibility(View.VISIBLE);
			startAnimation(mExplanationSolutionTextView, 0, R.anim.fade_in_fast, false, false);
			
			mExplanationSolutionImageView.setVisibility(View.VISIBLE);
			 
			mExplanationSolutionOutfaded = false;
		}
	}
	
	/**
	 * Flips mSoundOn and the icon. Turning off pauses the sound pool, if any, and fades out the
	 * music; turning on starts the music. The new value is committed as "soundon".
	 */
	public void toggleSound() {
		SharedPreferences settings = ((IQFitFun)getContext()).getSharedPreferences(IQFitFun.PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (mSoundOn) {
			mSoundOn = false;
			mSoundOnOffImageView.setImageResource(R.drawable.icon_sound_off);

			if (((IQFitFun)mContext).mSoundPool != null) {
				((IQFitFun)mContext).mSoundPool.autoPause();
			}
			
			((IQFitFun)mContext).fadeOutBackgroundMusic(IQFitFun.SOUND_FADE_SPEED_NORMAL);
		} else {
			mSoundOn = true;
			mSoundOnOffImageView.setImageResource(R.drawable.icon_sound_on);
			
			((IQFitFun)mContext).playBackgroundMusic(true, 0, IQFitFun.SOUND_FADE_SPEED_NORMAL);
		}
		editor.putBoolean("soundon", mSoundOn);
		editor.commit();
	}
	
	/**
	 * A visible panel is hidden, faded out and flagged closed, and the three buttons return.
	 * Otherwise, with a puzzle set, the buttons are hidden, the text of "hint_<id>" (or a
	 * fallback) is loaded, and the panel fades in semi-transparent. A solution still flagged open
	 * is then expanded again at the requested speed. With the panel hidden and no puzzle, nothing
	 * happens.
	 */
	public void toggleExplanationVisibility(Boolean slowSolutionAnimation) {
		if (mExplanationRelativeLayout.getVisibility() == View.VISIBLE) {
			mExplanationRelativeLayout.setVisibility(View.INVISIBLE);
			startAnimation(mExplanationRelativeLayout, 0, R.anim.fade_out_fast, false, false);
			mExplanationOutfaded = true;
			mExplanationImageViewShowHideTable.setVisibility(View.VISIBLE);
			mExplanationImageViewShowHideTable.bringToFront();
			mSoundOnOffImageViewTable.setVisibility(View.VISIBLE);
			mSoundOnOffImageViewTable.bringToFront();
			mEmbeddedMenuViewTable.setVisibility(View.VISIBLE);
			mEmbeddedMenuViewTable.bringToFront();
		} else if (mCurrentPuzzle != null) {
			// explanations are only shown while a puzzle is set
			mExplanationImageViewShowHideTable.setVisibility(View.INVISIBLE);
			mSoundOnOffImageViewTable.setVisibility(View.INVISIBLE);
			mEmbeddedMenuViewTable.setVisibility(View.INVISIBLE);
			
			int id_expl_hint_txt = getResources().getIdentifier("hint_" + String.valueOf(mCurrentPuzzle.id), "string", mContext.getPackageName());
			CharSequence cs;
			String text;
			if (id_expl_hint_txt > 0) {
				cs = mContext.getText(id_expl_hint_txt);
				if (cs != null) {
					text = cs.toString();
				} else {
					text = "no hint exists";
				}
			} else {
				text = "no hint exists";
			}
			mExplanationHintTextView.setText(text);
			
			mExplanationRelativeLayout.setVisibility(View.VISIBLE);
			mExplanationRelativeLayout.bringToFront();
			startAnimation(mExplanationRelativeLayout, 0, R.anim.fade_in_fast_semitransparent, false, false);
			mExplanationOutfaded = false;
			
			if (mExplanationSolutionOutfaded == false && mExplanationSolutionTextView.getVisibility() != View.VISIBLE) {
				toggleExplanationSolutionVisibility(slowSolutionAnimation);
			}
			
			mExplanationSolutionImageViewShowHide.requestFocus();
		}
	}
	
	/**
	 * Sets and raises the success banner. If the activity flags progress navigation, its chosen
	 * puzzle becomes current through setPuzzle and the flag is cleared. The banner then fades in
	 * and out, and its end calls nextPuzzle(false). Puzzle state is saved through the activity
	 * last.
	 */
	public void celebrateSuccess(Boolean sound, Boolean solved) {
		updateSuccessText(solved);
		mSuccessRelativeLayout.bringToFront();
		mMainLayout.invalidate();
		if (((IQFitFun)getContext()).mGameprogressNavigation) {
			setPuzzle(((IQFitFun)getContext()).mGameprogressCurrentPuzzle);
			((IQFitFun)getContext()).mGameprogressNavigation = false;
		}
		startAnimation(mSuccessRelativeLayout, R.anim.fade_in, R.anim.fade_out_fast, true, false);
		if (sound) {
			playSound(SOUND_SUCCESS);
		}

	    ((IQFitFun)(mContext)).savePuzzleState();
	}
	
	/**
	 * Marks the answer failed and shows the fail banner with the same fade in and out, without
	 * moving to another puzzle. When a view is given, its background (which must be non-null) is
	 * dimmed to alpha 120 of 255. State is saved through the activity.
	 */
	public void propagateFail(Boolean sound, View v) {
		mAnswerFailed = true; 
		updateFail();
		if (v == null) {
			mFailRelativeLayout.bringToFront();
			mMainLayout.invalidate();
			startAnimation(mFailRelativeLayout, R.anim.fade_in, R.anim.fade_out_fast, false, false);
		} else {
			mFailRelativeLayout.bringToFront();
			mMainLayout.invalidate();
			startAnimation(mFailRelativeLayout, R.anim.fade_in, R.anim.fade_out_fast, false, false);
			v.getBackground().setAlpha(120);
		}
		if (sound) {
			playSound(SOUND_FAIL);
			
		}
        ((IQFitFun)(mContext)).savePuzzleState();
	}
	
	/**
	 * Volume is the ratio of current to maximum music stream volume, e.g. 6 of 15 gives 0.4, used
	 * for both channels with priority 1, no loop and normal rate. Nothing plays when the pool is
	 * null or sound is off.
	 */
	public void playSound(int type) {
		AudioManager audioManager = (AudioManager) ((IQFitFun)mContext).getSystemService(Context.AUDIO_SERVICE);
		float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float volume = actualVolume / maxVolume;
		
		if (((IQFitFun)mContext).mSoundPool != null && mSoundOn == true) {
			
			if (type == SOUND_SUCCESS) {

				((IQFitFun)mContext).mSoundPool.play(((IQFitFun)mContext).soundIdSuccess, volume, volume, 1, 0, 1f);
			
			} else if (type == SOUND_FAIL) {

				((IQFitFun)mContext).mSoundPool.play(((IQFitFun)mContext).soundIdFail, volume, volume, 1, 0, 1f);			
			
			} else if (type == SOUND_ACTION) {

				((IQFitFun)mContext).mSoundPool.play(((IQFitFun)mContext).soundIdAction, volume, volume, 1, 0, 1f);			
			}
			
		} 
		
	}
	
}
