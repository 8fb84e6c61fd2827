/*
 * Turns a list of Puzzle objects into list rows built from the puzzle_list_cell layout, one row
 * per puzzle. getView reuses or inflates a row and builds the question text in two passes. The
 * first pass runs only for puzzles whose strings are resource names. The second fills any gap and,
 * for word patterns, appends the answers. It then sizes the thumbnail and status box, fills in
 * status and difficulty, and attaches a click handler. Thumbnails come from
 * getScaledImageFromResource, which decodes a drawable and passes it to getScaledImage; the two
 * share the bm and bmd fields. The context must be the IQFitFun activity, because getView and the
 * click handler cast it.
 */
package com.drarevex.iq_fitfun;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

// This class extends ArrayAdapter to implement a list of puzzles.

public class	PuzzleListAdapter extends ArrayAdapter<Puzzle>
{
	/**
	 * Holds the list given to the constructor; getView reads each row's puzzle from it by
	 * position.
	 */
	private	ArrayList<Puzzle>		mPuzzles;		// The array of puzzles
	private	Context					mContext;
	
    /**
     * Obtained once in the constructor and used only when getView has no recycled row to reuse.
     */
    private LayoutInflater 			mInflater = null;
    
    /**
     * Holds the decoded source bitmap only while getScaledImageFromResource runs; it is set back
     * to null afterwards.
     */
    Bitmap							bm;
    /**
     * Last drawable built by getScaledImage, which returns this field rather than a local.
     */
    BitmapDrawable					bmd;
            
    public	PuzzleListAdapter(Context context, ArrayList<Puzzle> values)
    {
      	super(context, R.layout.puzzle_list_cell, values);
        mPuzzles = values;
		mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  	}
    
	/**
	 * Both handlers turn selection or focus into performClick on the given view, which runs the
	 * click listener that getView attached to that row.
	 */
	public void	onItemSelected(ArrayAdapter<Puzzle> listView, View view, int position, long id) 
    {
		view.performClick();
 	}

	public void onItemFocused(ArrayAdapter<Puzzle> listView, View view, int position, long id) 
    {
		view.performClick();
 	}

	// The system calls this to get a View that displays the data at the specified position in the data set.
	
	@Override
	public	View getView(int position, View convertView, ViewGroup parent)
	{
		// The adapter's context is cast to Activity, so it must be one; resources, string lookups
		// and the window service all come from it.
		Activity	act = (Activity)getContext();
		Resources res = act.getResources();
		String 		question="";
		Puzzle 		puzzle = mPuzzles.get(position);
		boolean		landscapedisplay;
        int			index_offset_q = 0;
 
		// Example: on a 1080x1920 screen display_x is 1080 and display_y is 1920, so
		// landscapedisplay is false.
		Display 	display = ((WindowManager)act.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int			display_x = DrareVexTools.getSize(display, false).x;
		int			display_y = DrareVexTools.getSize(display, false).y;
		landscapedisplay = (display_x > display_y);
		
		// True only for a freshly inflated row, so format_textviewtext runs once per row view and
		// not again each time it is recycled.
		boolean		needs_formatting;								// Do we need to format the text to painted elements first on screen ?
		View 		view;
		ImageView	thumbnail;
		
	    //-----------------------------------------------------------------------------
	    // Inflate view and obtain an image view
		
        if (convertView != null)
        {
        	// A recycled row may carry state from its last puzzle: text patterns set the thumbnail
        	// to GONE, so it is shown again here, and the overlay is hidden.
        	view = convertView;
        	thumbnail = (ImageView)view.findViewById(R.id.puzzleDetailThumbnail);
        	thumbnail.setVisibility(View.VISIBLE);
        	needs_formatting = false;
        	TextView buyFullVersion = (TextView)view.findViewById(R.id.buy_full_version);
        	buyFullVersion.setVisibility(View.INVISIBLE);
        }
        else
        {
       		// Inflated with parent but attachToRoot false, so the list attaches the row itself
       		// while the layout params still come from the parent.
       		view = mInflater.inflate(R.layout.puzzle_list_cell, parent, false);
       		
       		// The focus handler is added only at inflation, so recycled rows do not get a second
       		// handler.
       		DrareVexTools.addFocusStateHandlerToView(view, mContext, R.anim.focus_set_calm);
 		    
           	thumbnail = (ImageView)view.findViewById(R.id.puzzleDetailThumbnail);
           	needs_formatting = true;

           	TextView buyFullVersion = (TextView)view.findViewById(R.id.buy_full_version);
        	// The overlay is styled once and brought to the front so it covers the row contents
        	// when a locked puzzle is clicked.
        	buyFullVersion.setBackgroundResource(R.drawable.puzzle_locked_background);
        	DrareVexTools.format_textviewtext(buyFullVersion, false, true);
        	buyFullVersion.bringToFront();
        	buyFullVersion.setVisibility(View.INVISIBLE);
        }
	    //-----------------------------------------------------------------------------
	    // Construct question field from question and answers in case of word & select based puzzles
	    // We only generate text here, when text cannot be retrieved from localized resources we must
	    // manipulate image resources later.
	    
		if (puzzle.is_stringresource)
		{
			// First pass: stringListQuestion entries are resource names resolved through
			// getIdentifier. An unknown name gives id 0, and getText then throws
			// Resources.NotFoundException.
			switch (puzzle.pattern)
			{
				case	Puzzle.PATTERN_SERIES_COMPLETE_STRING:																				// Match series
				{
					if (puzzle.stringListQuestion.size() > 0)
					{
						question = act.getText(res.getIdentifier(puzzle.stringListQuestion.get(0).toString(), "string", mContext.getPackageName())).toString();
					}
					else
						question = act.getText(R.string.outsider_description_string).toString();
					break;
				}
				case	Puzzle.PATTERN_SERIES_COMPLETE_IMAGE:																				// Predict next sequence member -> can both have word or image as question (will answer later)
				{
					// With the generic description type, index 0 of stringListQuestion names the
					// question text, so the image name sits at index 1. index_offset_q records
					// that shift for the thumbnail lookup below.
					if (puzzle.question_description_type == Puzzle.DESCRIPTION_TYPE_GENERIC)											// Take care: create link question
					{
						// Starts at 0, so after this increment the thumbnail is read from index 1.
						index_offset_q++;
		               	switch (puzzle.question_description_type) 
						{
		               		case Puzzle.DESCRIPTION_TYPE_GENERIC:
		               		{
								question = act.getText(res.getIdentifier(puzzle.stringListQuestion.get(0).toString(), "string", mContext.getPackageName())).toString();
		            			break;
		               		}
		               		default:
		               		{
		    					if (puzzle.stringListQuestion.size() > 0)
		    						question = act.getText(res.getIdentifier(puzzle.stringListQuestion.get(0).toString(), "string", mContext.getPackageName())).toString();
		    					else
		    						question = "";																					// Image question based
		    					break;
		               		}
						}
					}
					else
					{
						if (puzzle.stringListQuestion.size() > 0)
							question = act.getText(res.getIdentifier(puzzle.stringListQuestion.get(0).toString(), "string", mContext.getPackageName())).toString();
						else
							question = act.getText(R.string.complete_series).toString();
					}
					break;
				}
				case	Puzzle.PATTERN_OUTSIDER_STRING:																				// Select odd word out
				{
					if (puzzle.stringListQuestion.size() > 0)
					{
						question = act.getText(res.getIdentifier(puzzle.stringListQuestion.get(0).toString(), "string", mContext.getPackageName())).toString();
					}
					else
						question = act.getText(R.string.outsider_description_string).toString();
					break;
				}
				case	Puzzle.PATTERN_OUTSIDER_IMAGE:																				// Group by selecting two image relations
				{
					// Same generic-type handling as the series image case: index 0 names the
					// question text.
					if (puzzle.question_description_type == Puzzle.DESCRIPTION_TYPE_GENERIC)											// Take care: create link question
					{
						index_offset_q++;
		               	switch (puzzle.question_description_type) 
						{
		               		case Puzzle.DESCRIPTION_TYPE_GENERIC:
		               		{
								question = act.getText(res.getIdentifier(puzzle.stringListQuestion.get(0).toString(), "string", mContext.getPackageName())).toString();
		            			break;
		               		}
		               		default:
		               		{
		    					if (puzzle.stringListQuestion.size() > 0)
		    						question = act.getText(res.getIdentifier(puzzle.stringListQuestion.get(0).toString(), "string", mContext.getPackageName())).toString();
		    					else
		    						question = "";																					// Image question based
		    					break;
		               		}
						}
					}
					break;
				}
				case	Puzzle.PATTERN_PREMIUM_CONTENT_COMPLETE_IMAGE:																				// Description of features
				{
	               	// Premium items take a fixed description for the useful and analogy types. The
	               	// generic type reads index 0 and marks the image as being at index 1. Any
	               	// other type leaves question empty for the second pass.
	               	switch (puzzle.question_description_type) 
					{
	               		case Puzzle.DESCRIPTION_TYPE_COMPLETE_USEFULLY:
	               		{
	    					question = act.getText(R.string.premium_content_description_useful).toString();
	            			break;
	               		}
	               		case Puzzle.DESCRIPTION_TYPE_ANALOGY:
	               		{
	    					question = act.getText(R.string.premium_content_analogy).toString();
	            			break;
	               		}
	               		case Puzzle.DESCRIPTION_TYPE_GENERIC:
	               		{
							index_offset_q = 1;
							question = act.getText(res.getIdentifier(puzzle.stringListQuestion.get(0).toString(), "string", mContext.getPackageName())).toString();
	            			break;
	               		}
	               		default:
	               			break;
	               	}
					break;
				}
			}
		}
		
	    //-----------------------------------------------------------------------------
	    // Here comes the thumbnail image

		ViewGroup.LayoutParams frame = thumbnail.getLayoutParams();
      	
		if (landscapedisplay)
         	frame.width = display_y / 5;
		else
         	frame.width = display_x / 5;
        
		// Height equals width, so the thumbnail box is square.
		frame.height = frame.width;
        
        thumbnail.setLayoutParams(frame);
        
        // Take advantage to update the missing question field
        
   		switch (puzzle.pattern)
   		{
			case	Puzzle.PATTERN_SERIES_COMPLETE_STRING:																					// Match series
			{
				// When no resource text was loaded, the first question entry is used as literal
				// text.
				if (question.length() == 0)
					question = puzzle.stringListQuestion.get(0).toString();
				String newline = "\n  - ";
				
				// Answers follow as bullet lines. The first two are appended unconditionally, so
				// stringListAnswer needs at least two entries, and at most five are shown.
				// Example: question "Q" with answers a, b, c gives "Q\n  - a\n  - b\n  - c".
				if (puzzle.is_stringresource)
				{
					question += newline + act.getText(res.getIdentifier(puzzle.stringListAnswer.get(0).toString(), "string", mContext.getPackageName()));
					question += newline + act.getText(res.getIdentifier(puzzle.stringListAnswer.get(1).toString(), "string", mContext.getPackageName()));
					if (puzzle.stringListAnswer.size() > 2)
						question += newline + act.getText(res.getIdentifier(puzzle.stringListAnswer.get(2).toString(), "string", mContext.getPackageName()));
					if (puzzle.stringListAnswer.size() > 3)
						question += newline + act.getText(res.getIdentifier(puzzle.stringListAnswer.get(3).toString(), "string", mContext.getPackageName()));
					if (puzzle.stringListAnswer.size() > 4)
						question += newline + act.getText(res.getIdentifier(puzzle.stringListAnswer.get(4).toString(), "string", mContext.getPackageName()));
				}
				else
				{
					question += newline + puzzle.stringListAnswer.get(0).toString();
					question += newline + puzzle.stringListAnswer.get(1).toString();
					if (puzzle.stringListAnswer.size() > 2)
						question += newline + puzzle.stringListAnswer.get(2).toString();
					if (puzzle.stringListAnswer.size() > 3)
						question += newline + puzzle.stringListAnswer.get(3).toString();
					if (puzzle.stringListAnswer.size() > 4)
						question += newline + puzzle.stringListAnswer.get(4).toString();
				}
				
				// A word-only pattern has no picture, so the thumbnail is removed from layout; a
				// recycled row re-shows it at the top of getView.
				thumbnail.setVisibility(View.GONE);
				break;
			}
			case	Puzzle.PATTERN_SERIES_COMPLETE_IMAGE:																					// Predict next sequence member
			{
				if (question.length() == 0)
				{
					// Reached when the first pass set no text. The generic type reads the question
					// from index 0 and moves the image to index 1; other types use the
					// complete_series text and keep the image at index 0.
					if (puzzle.question_description_type == Puzzle.DESCRIPTION_TYPE_GENERIC)											// Take care: create link question
					{
						index_offset_q = 1;
	               		switch (puzzle.question_description_type) 
						{
		               		case Puzzle.DESCRIPTION_TYPE_GENERIC:
		               		{
								question = act.getText(res.getIdentifier(puzzle.stringListQuestion.get(0).toString(), "string", mContext.getPackageName())).toString();
		            			break;
		               		}
		               		default:
		    					break;
	               		}
					}
					else
						question = act.getText(R.string.complete_series).toString();
		               	
				}

				// Image resource name taken at index_offset_q: 0 normally, 1 when index 0 holds
				// the generic question text.
				thumbnail.setImageDrawable(getScaledImageFromResource(res, res.getIdentifier(puzzle.stringListQuestion.get(index_offset_q + 0), "drawable", mContext.getPackageName())));
				break;
			}
			case	Puzzle.PATTERN_OUTSIDER_STRING:																					// Select odd word
			{
				// Works like the series-of-words case, but falls back to
				// outsider_description_string when the question list is empty.
				thumbnail.setVisibility(View.GONE);
				if (question.length() == 0)
					if (puzzle.stringListQuestion.size() > 0)
						question = act.getText(res.getIdentifier(puzzle.stringListQuestion.get(0).toString(), "string", mContext.getPackageName())).toString();
					else
						question = act.getText(R.string.outsider_description_string).toString();
				String newline = "\n  - ";
				
				if (puzzle.is_stringresource)
				{
					question += newline + act.getText(res.getIdentifier(puzzle.stringListAnswer.get(0).toString(), "string", mContext.getPackageName()));
					question += newline + act.getText(res.getIdentifier(puzzle.stringListAnswer.get(1).toString(), "string", mContext.getPackageName()));
					if (puzzle.stringListAnswer.size() > 2)
						question += newline + act.getText(res.getIdentifier(puzzle.stringListAnswer.get(2).toString(), "string", mContext.getPackageName()));
					if (puzzle.stringListAnswer.size() > 3)
						question += newline + act.getText(res.getIdentifier(puzzle.stringListAnswer.get(3).toString(), "string", mContext.getPackageName()));
					if (puzzle.stringListAnswer.size() > 4)
						question += newline + act.getText(res.getIdentifier(puzzle.stringListAnswer.get(4).toString(), "string", mContext.getPackageName()));
				}
				else
				{
					question += newline + puzzle.stringListAnswer.get(0).toString();
					question += newline + puzzle.stringListAnswer.get(1).toString();
					if (puzzle.stringListAnswer.size() > 2)
						question += newline + puzzle.stringListAnswer.get(2).toString();
					if (puzzle.stringListAnswer.size() > 3)
						question += newline + puzzle.stringListAnswer.get(3).toString();
					if (puzzle.stringListAnswer.size() > 4)
						question += newline + puzzle.stringListAnswer.get(4).toString();
				}
				break;
			}
			case	Puzzle.PATTERN_OUTSIDER_IMAGE:																					// Group elements by similarity
			{
				// The thumbnail comes from the first answer's image, because the question list may
				// be empty or hold only text.
				thumbnail.setImageDrawable(getScaledImageFromResource(res, res.getIdentifier(puzzle.stringListAnswer.get(0), "drawable", mContext.getPackageName())));
				if (puzzle.stringListQuestion.size() > 0)
				{
					if (question.length() == 0)
						question = act.getText(res.getIdentifier(puzzle.stringListQuestion.get(0).toString(), "string", mContext.getPackageName())).toString();
				}
				else
				{
					if (question.length() == 0)
						question = act.getText(R.string.outsider_description_string).toString();
				}
				break;
			}
			case	Puzzle.PATTERN_PREMIUM_CONTENT_COMPLETE_IMAGE:																					// Description of item
			{
				// The generic type keeps text at index 0 and the image at index 1; other types
				// store the image at index 0.
				if (puzzle.question_description_type == Puzzle.DESCRIPTION_TYPE_GENERIC)
					thumbnail.setImageDrawable(getScaledImageFromResource(res, res.getIdentifier(puzzle.stringListQuestion.get(1), "drawable", mContext.getPackageName())));
				else
					thumbnail.setImageDrawable(getScaledImageFromResource(res, res.getIdentifier(puzzle.stringListQuestion.get(0), "drawable", mContext.getPackageName())));
				// Only fills the premium question when the first pass left it empty, for example
				// when is_stringresource is false.
				if (question.length() == 0)
				{
		           	switch (puzzle.question_description_type) 
					{
		           		case Puzzle.DESCRIPTION_TYPE_COMPLETE_USEFULLY:
		           		{
		           			if (question.length() == 0)
		           				question = act.getText(R.string.premium_content_description_useful).toString();
		        			break;
		           		}
		           		case Puzzle.DESCRIPTION_TYPE_ANALOGY:
		           		{
		           			if (question.length() == 0)
		           				question = act.getText(R.string.premium_content_analogy).toString();
		        			break;
		           		}
		           		case Puzzle.DESCRIPTION_TYPE_GENERIC:
		           		{
		           			if (question.length() == 0)
		           				question = act.getText(res.getIdentifier(puzzle.stringListQuestion.get(0).toString(), "string", mContext.getPackageName())).toString();
		        			break;
		           		}
		           		default:
		           			break;
		           	}
	    		}
				
				break;
			}
			default:
				break;
   		}

	    //-----------------------------------------------------------------------------
	    // Set up status + difficulty

        RelativeLayout box = (RelativeLayout)view.findViewById(R.id.puzzleDetailStatusDifficultyFrame);
		// The status and difficulty box gets the same square size as the thumbnail, so both line
		// up in the row.
		frame = box.getLayoutParams();
      	
		if (landscapedisplay)
         	frame.width = display_y / 5;
		else
         	frame.width = display_x / 5;
        
		frame.height = frame.width;
        
        box.setLayoutParams(frame);
        
		TextView status = (TextView)view.findViewById(R.id.puzzleDetailStatus);
		
        if (needs_formatting)
        	DrareVexTools.format_textviewtext(status, false, true);

		// A new premium puzzle in the lite build is shown as locked instead of unplayed, matching
		// the lock handling on the click listener below.
		if (puzzle.state == Puzzle.STATE_NEW)										// Not played yet
		{
			if (puzzle.premium && IQFitFun.version_lite)
			{
				status.setTextColor(res.getColor(R.color.color_highlighted_legend_background));
				status.setText(act.getText(R.string.locked).toString());
			}
			else
			{
				status.setTextColor(res.getColor(R.color.color_neutral_legend_background));
				status.setText(act.getText(R.string.unplayed).toString());
			}
		}
		if (puzzle.state == Puzzle.STATE_PLAYED)										// Failed
		{
			status.setTextColor(res.getColor(R.color.color_fail_legend_background));
			status.setText(act.getText(R.string.wrong).toString());
		}
		if (puzzle.state == Puzzle.STATE_SOLVED)										// Succeeded
		{
			status.setTextColor(res.getColor(R.color.color_success_legend_background));
			status.setText(act.getText(R.string.right).toString());
		}
		
		// -----------------------------------------
		
		TextView difficulty = (TextView)view.findViewById(R.id.puzzleDetailDifficulty);
		
        if (needs_formatting)
        	DrareVexTools.format_textviewtext(difficulty, false, true);

		// A difficulty level other than easy or hard leaves the text empty.
		String diffString = "";
		
		if (puzzle.difficultyLevel  == Puzzle.DIFFICULTY_EASY)
			diffString = act.getText(R.string.easy).toString();
		else
			if (puzzle.difficultyLevel  == Puzzle.DIFFICULTY_HARD)
				diffString = act.getText(R.string.hard).toString();
		difficulty.setText(diffString);

	    //-----------------------------------------------------------------------------
	    // Here comes the message box

		TextView title = (TextView)view.findViewById(R.id.puzzleDetailQuestion);
		
        if (needs_formatting)
        	DrareVexTools.format_textviewtext(title, false, true);
		// Shows the question built by the two passes, including any appended answer lines.
		title.setText(question);
		
	    //-----------------------------------------------------------------------------
	    // Open question for that puzzle immediately

		FrameLayout frame_fl = (FrameLayout)view.findViewById(R.id.puzzleDetailFrame);
		
		// Uses the same lock test as the status text: premium content in the lite build.
		if (puzzle.premium && IQFitFun.version_lite)
		{
			// ARGB colour with alpha 0x50, against 0x10 for playable rows, so locked rows look
			// darker.
			frame_fl.setBackgroundColor(0x50484848);					// Lock
	       	view.setOnClickListener(new View.OnClickListener() 
	       	{
	       	    public void onClick(View view) 
	       	    {
	       	    	// The overlay is looked up inside the clicked row, shown and run through the
	       	    	// fade_in and fade_out animation, then marked invisible again.
	       	    	View 	 vw = view.findViewById(R.id.buy_full_version);
	       	    	vw.setVisibility(View.VISIBLE);
	       	    	
	       			DrareVexTools.startAnimation(vw, R.anim.fade_in, R.anim.fade_out, false);
	       			
    	       	    vw.setVisibility(View.INVISIBLE);
	       	    } 
	       	  });
		}
		else
		{
			frame_fl.setBackgroundColor(0x10484848);					// Solve
	       	view.setOnClickListener(new View.OnClickListener() 
	       	{
	       	    // The main view's current puzzle is saved to mGameprogressCurrentPuzzle before
	       	    // setPuzzle replaces it. Dialog 110 is dismissed and its view reference cleared
	       	    // before the new puzzle is set.
	       	    public void onClick(View view) 
	       	    {
					(((IQFitFun)mContext)).mGameprogressNavigation = true;
					(((IQFitFun)mContext)).mGameprogressCurrentPuzzle = (((IQFitFun)mContext)).mMainView.mCurrentPuzzle;
					(((IQFitFun)mContext)).dismissDialog(110);				// Game progress dialog
					(((IQFitFun)mContext)).mGameprogressView = null;
					
	       	    	(((IQFitFun)mContext)).mMainView.setPuzzle(puzzle);
	       	    } 
	       	  });
		}
		
	    //-----------------------------------------------------------------------------
		 
		return view;
	 }
	
    //---------------------------------------------------------------------------
	// Scale image
	
    public Drawable	getScaledImageFromResource(Resources res, int resId) 
    {
    	// Decodes the full-size drawable and scales it, then recycles the decoded source and
    	// clears bm; the returned drawable wraps the scaled bitmap.
    	bm = BitmapFactory.decodeResource(res, resId);
 		Drawable drawable = getScaledImage(res, bm);
		bm.recycle();
 		bm = null;
 		return drawable;
	 } 

    public Drawable	getScaledImage(Resources res, Bitmap actualBitmap) 
    {
        // When actualBitmap is null, no new drawable is built and bmd is returned as it stands.
        if(actualBitmap != null) 
        {
        	int 	width = actualBitmap.getWidth();
        	int		height = actualBitmap.getHeight();
        	
			Activity		parent = (Activity)mContext;
			Display 		display = parent.getWindowManager().getDefaultDisplay();
			int				display_x = DrareVexTools.getSize(display, false).x;

			// Target width is 35% of the display width, worked out in integer arithmetic first:
			// 1080 gives 378.
			float 	newWidth = display_x * 35 / 100;
			float 	newHeight = newWidth;
			Matrix 	matrix = new Matrix();
			
			// Height keeps the aspect ratio. Example: a 200x100 bitmap gives 378 / 200 * 100 =
			// 189, so both scale factors are 1.89.
			newHeight = (newWidth / width) * height;
			
			float scaleWidth = newWidth / width;
			float scaleHeight = newHeight / height;
			// CREATE A MATRIX FOR THE MANIPULATION
			matrix.postScale(scaleWidth, scaleHeight);

			// "RECREATE" THE NEW BITMAP
			Bitmap resizedBitmap = Bitmap.createBitmap(actualBitmap, 0, 0, width, height, matrix, true);
			// Passing res lets BitmapDrawable take the screen density from the resources.
			bmd = new BitmapDrawable(res, resizedBitmap);
        }
        return bmd;
    }
}
