/*
 * Builds the on-screen view for one puzzle and keeps a lazily loaded list of all puzzles together
 * with each puzzle's progress state. getNewPuzzle asks get_next_puzzle which puzzle to show, saves
 * its sequence number in shared preferences, inflates a layout chosen by pattern, orientation and
 * layout type, sizes text and images from the display width, and binds click listeners that report
 * taps back to the IQFitFunView. The listeners record progress through setPuzzleSolved and
 * setPuzzlePlayed, and serializePuzzleStates and deSerializePuzzleStates turn that progress into a
 * string and back. getPuzzleArray parses the list from a raw XML resource and sorts it by sequence
 * number in the direction get_next_puzzle scans.
 */
package com.drarevex.iq_fitfun;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Static-only helper: it declares no instance fields, and its methods work through the class-wide
 * puzzle list and their own arguments.
 */
public class PuzzleGenerator
{
    /**
     * Cached puzzle list, null until the first call of getPuzzles, get_next_puzzle,
     * deSerializePuzzleStates or getNumberOfPuzzles loads it. The version_lite value of that first
     * load fixes the sort order for as long as the list is kept, because later calls reuse it.
     * get_next_puzzle hands out elements of this list itself, so a state written here by the
     * setters is the state the view sees on its current puzzle.
     */
    private static ArrayList<Puzzle> mpuzzles;

    /**
     * Returns the root RelativeLayout found in a freshly inflated layout, or null when the chosen
     * puzzle's pattern is not one of the handled cases. The layout is inflated with no parent, so
     * the caller must attach it. Before building, the method updates mCurrentPuzzle, mSeqNo,
     * mShowBuyFullVersion and mAnswerFailed on funView and writes seq_no to preferences. The
     * pattern and difficultyLevel arguments steer only the choice of puzzle; the layout follows
     * the chosen puzzle's own pattern and layoutType. Answer lists are read by fixed index, so
     * each must hold as many entries as the layout has answer cells.
     */
    public static RelativeLayout getNewPuzzle(final IQFitFunView funView, Activity activity, int pattern, int difficultyLevel,
                                              final Context context, Resources resources, Boolean version_lite) {
        // Shift applied to question indexes in the image case: it becomes 1 when the first
        // question entry holds a description resource name instead of an image, and stays 0
        // otherwise.
        int index_offset_q = 0;

        TextView tv;
        TableLayout tl;
        ImageView iv;
        ViewGroup.LayoutParams frame;
        View v;

        // Stays null only when the pattern switch falls to its default branch.
        RelativeLayout rl = null;


        // The width and height below feed every size in this method. A square display is treated
        // as landscape, because the portrait test requires the height to be strictly greater than
        // the width.
        WindowManager wm = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE));
        Display disp = wm.getDefaultDisplay();
        int width = DrareVexTools.getSize(disp, false).x;
        int height = DrareVexTools.getSize(disp, false).y;

        // get new question
        if (funView.mCurrentPuzzle != null)
        {// get a new puzzle which is NOT the same
            // With a puzzle already current, get_next_puzzle matches on its id and returns that
            // same list entry, so the current puzzle is rebuilt rather than replaced, as happens
            // when the view is created again. The sequence number argument plays no part on that
            // path.
            funView.mCurrentPuzzle = get_next_puzzle(pattern, difficultyLevel, context, resources, funView.mCurrentPuzzle, funView.mSeqNo, false, version_lite);
            // Rebuilding a puzzle that is already current never raises the buy prompt.
            funView.mShowBuyFullVersion = false;
        }
        else
        {
            // get a new puzzle which is different!
            funView.mCurrentPuzzle = get_next_puzzle(pattern, difficultyLevel, context, resources, funView.mCurrentPuzzle, funView.mSeqNo, true, version_lite);
            // The first lookup asked only for STATE_NEW puzzles after the last sequence number,
            // wrapping once. A null result means none is left, so any puzzle of the pattern and
            // level is taken instead, and the buy prompt is raised unless funView reports that all
            // puzzles were played.
            if (funView.mCurrentPuzzle == null)
            {
                funView.mCurrentPuzzle = get_next_puzzle(pattern, difficultyLevel, context, resources, funView.mCurrentPuzzle, funView.mSeqNo, false, version_lite);
                if (!funView.mAllPuzzlesPlayed)
                    funView.mShowBuyFullVersion = true;
            }else
                funView.mShowBuyFullVersion = false;
        }

        // Remembering the shown puzzle's seq_no makes the next fresh lookup continue after it in
        // list order.
        funView.mSeqNo = funView.mCurrentPuzzle.seq_no;
        // The failed flag belongs to this puzzle: one answered wrongly before stays played.
        funView.mAnswerFailed = funView.mCurrentPuzzle.state == Puzzle.STATE_PLAYED;

        // The cast requires the context to be the IQFitFun activity. commit writes seq_no
        // synchronously and returns only after the preference file is written.
        SharedPreferences settings = ((IQFitFun)context).getSharedPreferences(IQFitFun.PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("seq_no", funView.mSeqNo);
        editor.commit();

        // Dispatches on the chosen puzzle's own pattern. Each case inflates its layout, derives
        // width_filter from the display, then fills question and answer views found by fixed ids
        // inside rl.
        switch (funView.mCurrentPuzzle.pattern) {
            // complete string at end - 1 question, 1,2 rows of answers
            case Puzzle.PATTERN_SERIES_COMPLETE_STRING:
            {
                int width_filter;
                Boolean is_landscape;
                double length_width_factor;

                // Portrait uses the slim layouts. width_filter is the width each answer text must
                // fit: on a 1080-wide portrait screen the rows layout gets 5*1080/6 = 900 and the
                // grid layout 1080/4.5 = 240.
                if (height > width) {
                    is_landscape = false;
                    length_width_factor = (double) height / (double) width;
                    // LAYOUT_TYPE_LONG_ANSWER_STRING picks the rows layout, which gives each
                    // answer far more width than the grid.
                    if (funView.mCurrentPuzzle.layoutType == Puzzle.LAYOUT_TYPE_LONG_ANSWER_STRING) {
                        v = activity.getLayoutInflater().inflate(R.layout.complete_string_end_rows_slim, null, false);
                        rl = (RelativeLayout) v.findViewById(R.id.rl_complete_string_end);
                        width_filter = (int) (5 * width / 6f);
                    }
                    else {
                        v = activity.getLayoutInflater().inflate(R.layout.complete_string_end_slim, null, false);
                        rl = (RelativeLayout) v.findViewById(R.id.rl_complete_string_end);
                        width_filter = (int) (width / 4.5f);
                    }
                } else {
                    // Landscape on a 1920-wide screen: the rows layout gets 2*1920/4 = 960 and the
                    // grid layout 1920/5 = 384.
                    is_landscape = true;
                    length_width_factor = (double) width / (double) height;
                    if (funView.mCurrentPuzzle.layoutType == Puzzle.LAYOUT_TYPE_LONG_ANSWER_STRING)
                    {
                        v = activity.getLayoutInflater().inflate(R.layout.complete_string_end_rows, null, false);
                        rl = (RelativeLayout) v.findViewById(R.id.rl_complete_string_end);
                        width_filter = (int) (2 * width / 4f);
                    }
                    else {
                        v = activity.getLayoutInflater().inflate(R.layout.complete_string_end, null, false);
                        rl = (RelativeLayout) v.findViewById(R.id.rl_complete_string_end);
                        width_filter = (int) (width / 5f);
                    }
                }

                TableLayout tl_q = (TableLayout) rl.findViewById(R.id.tl_question);

                tv = (TextView) rl.findViewById(R.id.question);
                DrareVexTools.format_textviewtext(tv, false, true);
                Double lines_factor = 1.0;
                String prev_question = "";

                String sampletext = "";

                // With is_stringresource the question and answer entries are string resource
                // names, resolved through getIdentifier in the app package; otherwise the entries
                // are shown as literal text.
                if (funView.mCurrentPuzzle.is_stringresource)
                {
                    // The sample string built from the answers is the reference every answer cell
                    // is shrunk against, instead of each cell's own text, so all cells of one
                    // puzzle are sized from the same text.
                    sampletext = DrareVexTools.getSampleString(funView.mCurrentPuzzle.stringListAnswer, context, true);
                    prev_question = activity.getText(resources.getIdentifier(funView.mCurrentPuzzle.stringListQuestion.get(0), "string", funView.mContext.getPackageName())).toString();
                    tv.setText(prev_question);
                    // lines factor needed when text spans over more than one line
                    lines_factor = DrareVexTools.getLinesfactor(prev_question, is_landscape, true);
                    // Fits the question into 5/6 of the screen width times the lines factor; with
                    // width 1080 and a lines factor of 2 the target is 2 * 5 * 1080 / 6 = 1800.
                    DrareVexTools.shrinkText(tv, (int) (lines_factor * 5 * width / 6f), prev_question);

                    // adjust the answer width to the length of the sample text
                    if (funView.mCurrentPuzzle.layoutType == Puzzle.LAYOUT_TYPE_LONG_ANSWER_STRING)
                    {
                        // Longer sample texts get more room in the rows layout. Landscape on width
                        // 1920: base 960, over 7 characters 4*960/5 = 768, over 20 characters
                        // twice that, 1536. Portrait on width 1080: over 7 characters 900 becomes
                        // 720, and longer texts get no further step.
                        if (is_landscape)
                        {
                            if (sampletext.length() > 20)
                                width_filter = (int) (2 * (4 * width_filter / 5f));
                            else if (sampletext.length() > 7)
                                width_filter = (int) (4 * width_filter / 5f);
                        }
                        else {
                            if (sampletext.length() > 7)
                                width_filter = (int) (4 * width_filter / 5f);
                        }
                    }
                }
                else
                {
                    // Literal text path: question and answers are used as given, with the same
                    // question shrink rule as the resource path but no answer-width adjustment.
                    sampletext = DrareVexTools.getSampleString(funView.mCurrentPuzzle.stringListAnswer, context, false);
                    prev_question = funView.mCurrentPuzzle.stringListQuestion.get(0).toString();
                    tv.setText(prev_question);
                    lines_factor = DrareVexTools.getLinesfactor(prev_question, is_landscape, false);
                    DrareVexTools.shrinkText(tv, (int) (lines_factor * 5 * width / 6f), prev_question);
                }

                tl = (TableLayout) rl.findViewById(R.id.tl_answer);

                // Answer cells 1 to 5 show list entries 0 to 4. failedAnswer stores the 1-based
                // cell number, so this cell pairs list index 0 with the number 1.
                final TextView tv_a1 = (TextView) rl.findViewById(R.id.answer1);
                DrareVexTools.format_textviewtext(tv_a1, false, true);
                if (funView.mCurrentPuzzle.is_stringresource) {
                    // setText with an int treats it as a string resource id. getIdentifier returns
                    // 0 for a name with no such string resource, and setText then throws
                    // Resources.NotFoundException, so each answer name must exist as a string
                    // resource.
                    tv_a1.setText(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(0).toString(), "string", funView.mContext.getPackageName()));
                } else {
                    tv_a1.setText(funView.mCurrentPuzzle.stringListAnswer.get(0).toString());
                }
                DrareVexTools.shrinkText(tv_a1, width_filter, sampletext);
                // Whether this cell is right is fixed here, when the view is built, by a
                // case-insensitive comparison of the raw entry (resource name or literal text)
                // with stringSolution. The cell gets either the success listener or the failure
                // listener, never both.
                if (funView.mCurrentPuzzle.stringListAnswer.get(0).equalsIgnoreCase(funView.mCurrentPuzzle.stringSolution)) {
                    tv_a1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            // After a correct tap mCurrentPuzzle is null, so further taps on any
                            // cell do nothing until the next puzzle is built.
                            if (funView.mCurrentPuzzle != null)
                            {
                                // A set mAnswerFailed means the puzzle was already answered
                                // wrongly, so it is stored as played instead of solved, and
                                // celebrateSuccess gets false as its second argument.
                                if (funView.mAnswerFailed) {
                                    PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    // Nulling the current puzzle also makes the next getNewPuzzle
                                    // call take the fresh-puzzle path instead of rebuilding this
                                    // one.
                                    funView.mCurrentPuzzle = null;
                                    // puzzle was not solved the first time, but the user still found the correct solution
                                    funView.celebrateSuccess(true, false);
                                } else {
                                    PuzzleGenerator.setPuzzleSolved(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle solved correct on the first try
                                    funView.celebrateSuccess(true, true);
                                }
                                // Cleared so the next puzzle starts without a failed mark carried
                                // over.
                                funView.mAnswerFailed = false;
                            }
                        }
                    });
                } else {
                    tv_a1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (funView.mCurrentPuzzle != null) {
                                // A wrong tap marks the puzzle played and records cell 1 in
                                // failedAnswer, which dims this cell if the same puzzle is built
                                // again.
                                PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                funView.mCurrentPuzzle.failedAnswer.add(1);
                                // The tapped cell takes focus before propagateFail is called with
                                // it.
                                if (!v.hasFocus())
                                    v.requestFocus();
                                funView.propagateFail(true, tv_a1);
                            }
                        }
                    });
                }
                // Cells already tapped wrongly for this puzzle are drawn with background alpha 120
                // out of 255 when the puzzle is rebuilt.
                if (funView.mCurrentPuzzle.failedAnswer.contains(1)) {
                    tv_a1.getBackground().setAlpha(120);
                }

                // Attaches the focus handler with the focus_set animation before any cell requests
                // focus.
                DrareVexTools.addFocusStateHandlerToView(tv_a1, funView.mContext, R.anim.focus_set);
                // Initial focus goes to the first answer cell.
                tv_a1.requestFocus();


                // Cell 2 repeats the steps of cell 1 with list index 1 and failure number 2.
                final TextView tv_a2 = (TextView) rl.findViewById(R.id.answer2);
                DrareVexTools.format_textviewtext(tv_a2, false, true);
                if (funView.mCurrentPuzzle.is_stringresource) {
                    tv_a2.setText(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(1).toString(), "string", funView.mContext.getPackageName()));
                } else {
                    tv_a2.setText(funView.mCurrentPuzzle.stringListAnswer.get(1).toString());
                }
                DrareVexTools.shrinkText(tv_a2, width_filter, sampletext);
                if (funView.mCurrentPuzzle.stringListAnswer.get(1).equalsIgnoreCase(funView.mCurrentPuzzle.stringSolution)) {
                    tv_a2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                if (funView.mAnswerFailed) {
                                    PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle was not solved the first time, but the user still found the correct solution
                                    funView.celebrateSuccess(true, false);
                                } else {
                                    PuzzleGenerator.setPuzzleSolved(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle solved correct on the first try
                                    funView.celebrateSuccess(true, true);
                                }
                                funView.mAnswerFailed = false;
                            }
                        }
                    });
                } else {
                    tv_a2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null) {
                                PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                // The number added here must match the contains(2) check below, or
                                // the dimming on rebuild would mark the wrong cell.
                                funView.mCurrentPuzzle.failedAnswer.add(2);
                                if (!v.hasFocus())
                                    v.requestFocus();
                                funView.propagateFail(true, tv_a2);
                            }
                        }
                    });
                }
                if (funView.mCurrentPuzzle.failedAnswer.contains(2)) {
                    tv_a2.getBackground().setAlpha(120);
                }

                DrareVexTools.addFocusStateHandlerToView(tv_a2, funView.mContext, R.anim.focus_set);


                // Cell 3 uses list index 2 and failure number 3.
                final TextView tv_a3 = (TextView) rl.findViewById(R.id.answer3);
                DrareVexTools.format_textviewtext(tv_a3, false, true);
                if (funView.mCurrentPuzzle.is_stringresource) {
                    tv_a3.setText(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(2).toString(), "string", funView.mContext.getPackageName()));
                } else {
                    tv_a3.setText(funView.mCurrentPuzzle.stringListAnswer.get(2).toString());
                }
                DrareVexTools.shrinkText(tv_a3, width_filter, sampletext);
                if (funView.mCurrentPuzzle.stringListAnswer.get(2).equalsIgnoreCase(funView.mCurrentPuzzle.stringSolution)) {
                    tv_a3.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                if (funView.mAnswerFailed) {
                                    PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle was not solved the first time, but the user still found the correct solution
                                    funView.celebrateSuccess(true, false);
                                } else {
                                    PuzzleGenerator.setPuzzleSolved(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle solved correct on the first try
                                    funView.celebrateSuccess(true, true);
                                }
                                funView.mAnswerFailed = false;
                            }
                        }
                    });
                } else {
                    tv_a3.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (funView.mCurrentPuzzle != null) {
                                PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                funView.mCurrentPuzzle.failedAnswer.add(3);
                                if (!v.hasFocus())
                                    v.requestFocus();
                                funView.propagateFail(true, tv_a3);
                            }
                        }
                    });
                }
                if (funView.mCurrentPuzzle.failedAnswer.contains(3)) {
                    tv_a3.getBackground().setAlpha(120);
                }

                DrareVexTools.addFocusStateHandlerToView(tv_a3, funView.mContext, R.anim.focus_set);


                // Cell 4 uses list index 3 and failure number 4; both string layouts have it.
                final TextView tv_a4 = (TextView) rl.findViewById(R.id.answer4);
                DrareVexTools.format_textviewtext(tv_a4, false, true);
                if (funView.mCurrentPuzzle.is_stringresource) {
                    tv_a4.setText(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(3).toString(), "string", funView.mContext.getPackageName()));
                } else {
                    tv_a4.setText(funView.mCurrentPuzzle.stringListAnswer.get(3).toString());
                }
                DrareVexTools.shrinkText(tv_a4, width_filter, sampletext);
                if (funView.mCurrentPuzzle.stringListAnswer.get(3).equalsIgnoreCase(funView.mCurrentPuzzle.stringSolution)) {
                    tv_a4.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                if (funView.mAnswerFailed) {
                                    PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle was not solved the first time, but the user still found the correct solution
                                    funView.celebrateSuccess(true, false);
                                } else {
                                    PuzzleGenerator.setPuzzleSolved(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle solved correct on the first try
                                    funView.celebrateSuccess(true, true);
                                }
                                funView.mAnswerFailed = false;
                            }
                        }
                    });
                } else {
                    tv_a4.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                funView.mCurrentPuzzle.failedAnswer.add(4);
                                if (!v.hasFocus())
                                    v.requestFocus();
                                funView.propagateFail(true, tv_a4);
                            }
                        }
                    });
                }
                if (funView.mCurrentPuzzle.failedAnswer.contains(4)) {
                    tv_a4.getBackground().setAlpha(120);
                }

                DrareVexTools.addFocusStateHandlerToView(tv_a4, funView.mContext, R.anim.focus_set);


                // the rows layout only has four possible answers
                if (funView.mCurrentPuzzle.layoutType != Puzzle.LAYOUT_TYPE_LONG_ANSWER_STRING)
                {
                    // The grid layout's fifth cell reads list index 4, so grid puzzles need at
                    // least five answer entries.
                    final TextView tv_a5 = (TextView) rl.findViewById(R.id.answer5);
                    DrareVexTools.format_textviewtext(tv_a5, false, true);
                    if (funView.mCurrentPuzzle.is_stringresource) {
                        tv_a5.setText(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(4).toString(), "string", funView.mContext.getPackageName()));
                    } else {
                        tv_a5.setText(funView.mCurrentPuzzle.stringListAnswer.get(4).toString());
                    }
                    DrareVexTools.shrinkText(tv_a5, width_filter, sampletext);
                    if (funView.mCurrentPuzzle.stringListAnswer.get(4).equalsIgnoreCase(funView.mCurrentPuzzle.stringSolution)) {
                        tv_a5.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v)
                            {
                                if (funView.mCurrentPuzzle != null)
                                {
                                    if (funView.mAnswerFailed) {
                                        PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                        funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                        funView.mCurrentPuzzle = null;
                                        // puzzle was not solved the first time, but the user still found the correct solution
                                        funView.celebrateSuccess(true, false);
                                    } else {
                                        PuzzleGenerator.setPuzzleSolved(funView.mCurrentPuzzle);
                                        funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                        funView.mCurrentPuzzle = null;
                                        // puzzle solved correct on the first try
                                        funView.celebrateSuccess(true, true);
                                    }
                                    funView.mAnswerFailed = false;
                                }
                            }
                        });
                    } else {
                        tv_a5.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (funView.mCurrentPuzzle != null) {
                                    PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                    funView.mCurrentPuzzle.failedAnswer.add(5);
                                    if (!v.hasFocus())
                                        v.requestFocus();
                                    funView.propagateFail(true, tv_a5);
                                }
                            }
                        });
                    }
                    if (funView.mCurrentPuzzle.failedAnswer.contains(5)) {
                        tv_a5.getBackground().setAlpha(120);
                    }

                    DrareVexTools.addFocusStateHandlerToView(tv_a5, funView.mContext, R.anim.focus_set);
                }

                // Ends the string-series case; rl now holds the filled layout.
                break;
            }

            // complete image at end - 1 question, 1,2 rows of answers
            case Puzzle.PATTERN_SERIES_COMPLETE_IMAGE:
            {
                int width_filter;
                Boolean is_landscape;
                double length_width_factor;

                // Portrait image layouts. length_width_factor is height over width, and 4/3 is the
                // cut between squarer and taller screens.
                if (height > width) {
                    is_landscape = false;
                    length_width_factor = (double) height / (double) width;
                    // The 8q_4a layout receives eight question images, a placeholder and four
                    // answers from the code below.
                    if (funView.mCurrentPuzzle.layoutType == Puzzle.LAYOUT_TYPE_IMAGE_8q_4a)
                    {
                        v = activity.getLayoutInflater().inflate(R.layout.complete_image_end_slim_8q_4a, null, false);
                        rl = (RelativeLayout) v.findViewById(R.id.rl_complete_image_end);
                        RelativeLayout rl_question_frame = (RelativeLayout) v.findViewById(R.id.rl_question_frame);

                        tl = (TableLayout) rl.findViewById(R.id.tl_question);
                        // The question table gets the question_answer_background drawable in the
                        // 8q, 6q and 4q layouts.
                        tl.setBackgroundResource(R.drawable.question_answer_background);

                        tl = (TableLayout) rl.findViewById(R.id.tl_answer);

                        // On 1080x1920 the factor 1.78 exceeds 4/3, so width_filter = 4*1080/14 =
                        // 308; a 1536x2048 screen has factor 1.33 and gets 4*1536/18 = 341.
                        if (length_width_factor <= 4.0 / 3.0) {
                            width_filter = (int) (4 * width / 18f);
                        } else {
                            width_filter = (int) (4 * width / 14f);
                        }
                    }
                    else if (funView.mCurrentPuzzle.layoutType == Puzzle.LAYOUT_TYPE_IMAGE_6q_4a)
                    {
                        v = activity.getLayoutInflater().inflate(R.layout.complete_image_end_slim_6q_4a, null, false);
                        rl = (RelativeLayout) v.findViewById(R.id.rl_complete_image_end);
                        RelativeLayout rl_question_frame = (RelativeLayout) v.findViewById(R.id.rl_question_frame);

                        tl = (TableLayout) rl.findViewById(R.id.tl_question);
                        tl.setBackgroundResource(R.drawable.question_answer_background);

                        tl = (TableLayout) rl.findViewById(R.id.tl_answer);

                        // The 6q_4a layout uses the same cut and the same sizes as 8q_4a.
                        if (length_width_factor <= 4.0 / 3.0)
                            width_filter = (int) (4 * width / 18f);
                        else
                            width_filter = (int) (4 * width / 14f);
                    }
                    else if (funView.mCurrentPuzzle.layoutType == Puzzle.LAYOUT_TYPE_IMAGE_4q_3a)
                    {
                        v = activity.getLayoutInflater().inflate(R.layout.complete_image_end_slim_4q_3a, null, false);
                        rl = (RelativeLayout) v.findViewById(R.id.rl_complete_image_end);
                        RelativeLayout rl_question_frame = (RelativeLayout) v.findViewById(R.id.rl_question_frame);

                        tl = (TableLayout) rl.findViewById(R.id.tl_question);
                        tl.setBackgroundResource(R.drawable.question_answer_background);

                        tl = (TableLayout) rl.findViewById(R.id.tl_answer);

                        // 4q_3a uses three eighteenths or three fourteenths of the width:
                        // 3*1080/14 = 231 on the 1080-wide example.
                        if (length_width_factor <= 4.0 / 3.0)
                            width_filter = (int) (3 * width / 18f);
                        else
                            width_filter = (int) (3 * width / 14f);
                    }
                    else
                    {
                        // Default slim image layout: 4*width/19 on squarer screens, 2*width/7 on
                        // taller ones, e.g. 2*1080/7 = 308.
                        v = activity.getLayoutInflater().inflate(R.layout.complete_image_end_slim, null, false);
                        rl = (RelativeLayout) v.findViewById(R.id.rl_complete_image_end);
                        tl = (TableLayout) rl.findViewById(R.id.tl_question);
                        tl = (TableLayout) rl.findViewById(R.id.tl_answer);

                        if (length_width_factor <= 4.0 / 3.0) {
                            width_filter = (int) (4 * width / 19f);
                        } else {
                            width_filter = (int) (2 * width / 7f);
                        }
                    }
                } else {
                    // Landscape takes the ratio as width over height; 1.9 splits wide screens from
                    // very wide ones.
                    is_landscape = true;
                    length_width_factor = (double) width / (double) height;
                    if (funView.mCurrentPuzzle.layoutType == Puzzle.LAYOUT_TYPE_IMAGE_8q_4a)
                    {
                        v = activity.getLayoutInflater().inflate(R.layout.complete_image_end_8q_4a, null, false);
                        rl = (RelativeLayout) v.findViewById(R.id.rl_complete_image_end);
                        RelativeLayout rl_question_frame = (RelativeLayout) v.findViewById(R.id.rl_question_frame);

                        tl = (TableLayout) rl.findViewById(R.id.tl_question);
                        tl.setBackgroundResource(R.drawable.question_answer_background);

                        tl = (TableLayout) rl.findViewById(R.id.tl_answer);

                        // On 1920x1080 (factor 1.78) the size is 2*1920/13 = 295; on 2400x1080
                        // (factor 2.22) it is 2*2400/15 = 320.
                        if (length_width_factor > 1.9f)
                            width_filter = (int) (2 * width / 15f);
                        else
                            width_filter = (int) (2 * width / 13f);
                    }
                    else if (funView.mCurrentPuzzle.layoutType == Puzzle.LAYOUT_TYPE_IMAGE_6q_4a)
                    {
                        v = activity.getLayoutInflater().inflate(R.layout.complete_image_end_6q_4a, null, false);
                        rl = (RelativeLayout) v.findViewById(R.id.rl_complete_image_end);
                        RelativeLayout rl_question_frame = (RelativeLayout) v.findViewById(R.id.rl_question_frame);

                        tl = (TableLayout) rl.findViewById(R.id.tl_question);
                        tl.setBackgroundResource(R.drawable.question_answer_background);

                        tl = (TableLayout) rl.findViewById(R.id.tl_answer);

                        if (length_width_factor > 1.9f)
                            width_filter = (int) (2 * width / 15f);
                        else
                            width_filter = (int) (2 * width / 13f);
                    }
                    else if (funView.mCurrentPuzzle.layoutType == Puzzle.LAYOUT_TYPE_IMAGE_4q_3a)
                    {
                        v = activity.getLayoutInflater().inflate(R.layout.complete_image_end_4q_3a, null, false);
                        rl = (RelativeLayout) v.findViewById(R.id.rl_complete_image_end);
                        RelativeLayout rl_question_frame = (RelativeLayout) v.findViewById(R.id.rl_question_frame);

                        tl = (TableLayout) rl.findViewById(R.id.tl_question);
                        tl.setBackgroundResource(R.drawable.question_answer_background);

                        tl = (TableLayout) rl.findViewById(R.id.tl_answer);

                        // For 4q_3a the divisor on less wide screens is 14: 2*1920/14 = 274.
                        if (length_width_factor > 1.9f)
                            width_filter = (int) (2 * width / 15f);
                        else
                            width_filter = (int) (2 * width / 14f);
                    }
                    else
                    {
                        v = activity.getLayoutInflater().inflate(R.layout.complete_image_end, null, false);
                        rl = (RelativeLayout) v.findViewById(R.id.rl_complete_image_end);
                        tl = (TableLayout) rl.findViewById(R.id.tl_question);
                        tl = (TableLayout) rl.findViewById(R.id.tl_answer);
                        // The default landscape layout ignores the ratio: 2*1920/11 = 349.
                        width_filter = (int) (2 * width / 11f);
                    }
                }

                // Only DESCRIPTION_TYPE_GENERIC puzzles carry a description here; it is read from
                // question index 0 as a string resource name.
                if (funView.mCurrentPuzzle.question_description_type == Puzzle.DESCRIPTION_TYPE_GENERIC)
                {
                    // the first question entry is the description, the images follow
                    index_offset_q += 1;

                    tv = (TextView) rl.findViewById(R.id.description);
                    DrareVexTools.format_textviewtext(tv, false, true);
                    Double lines_factor = 1.0;
                    String s1 = "";
                    switch (funView.mCurrentPuzzle.question_description_type) {
                        case Puzzle.DESCRIPTION_TYPE_GENERIC: {
                            s1 = activity.getText(resources.getIdentifier(funView.mCurrentPuzzle.stringListQuestion.get(0).toString(), "string", funView.mContext.getPackageName())).toString();
                            tv.setText(s1);
                            break;
                        }
                        default: {
                            tv.setVisibility(View.GONE);
                            break;
                        }
                    }
                    // lines factor needed when text spans over more than one line
                    lines_factor = DrareVexTools.getLinesfactor(s1, is_landscape, false);
                    // The description fits 4/5 of the screen width times the lines factor.
                    DrareVexTools.shrinkText(tv, (int) (lines_factor * 4 * width / 5f), s1);
                }
                else if (funView.mCurrentPuzzle.layoutType == Puzzle.LAYOUT_TYPE_IMAGE_8q_4a || funView.mCurrentPuzzle.layoutType == Puzzle.LAYOUT_TYPE_IMAGE_6q_4a || funView.mCurrentPuzzle.layoutType == Puzzle.LAYOUT_TYPE_IMAGE_4q_3a)
                {   // these layouts have a description field which is hidden when there is no description
                    tv = (TextView) rl.findViewById(R.id.description);
                    tv.setVisibility(View.GONE);
                }

                // Each question image is a square of side width_filter. Entries start at
                // index_offset_q, so a generic description moves image 1 to list index 1.
                iv = (ImageView) rl.findViewById(R.id.question_img1);
                iv.setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListQuestion.get(0 + index_offset_q), "drawable", funView.mContext.getPackageName()));
                frame = iv.getLayoutParams();
                frame.width = width_filter;
                frame.height = frame.width;
                iv.setLayoutParams(frame);

                iv = (ImageView) rl.findViewById(R.id.question_img2);
                iv.setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListQuestion.get(1 + index_offset_q), "drawable", funView.mContext.getPackageName()));
                frame = iv.getLayoutParams();
                frame.width = width_filter;
                frame.height = frame.width;
                iv.setLayoutParams(frame);

                iv = (ImageView) rl.findViewById(R.id.question_img3);
                iv.setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListQuestion.get(2 + index_offset_q), "drawable", funView.mContext.getPackageName()));
                frame = iv.getLayoutParams();
                frame.width = width_filter;
                frame.height = frame.width;
                iv.setLayoutParams(frame);

                iv = (ImageView) rl.findViewById(R.id.question_img4);
                iv.setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListQuestion.get(3 + index_offset_q), "drawable", funView.mContext.getPackageName()));
                frame = iv.getLayoutParams();
                frame.width = width_filter;
                frame.height = frame.width;
                iv.setLayoutParams(frame);

                // The fifth question slot exists only in some layouts, so a missing view is
                // skipped. When the list holds fewer than 5 + index_offset_q entries, the slot
                // shows the question_alpha placeholder; with a description that means six entries
                // are needed for a real image.
                iv = (ImageView) rl.findViewById(R.id.question_img5);
                if (iv != null)
                    if (funView.mCurrentPuzzle.stringListQuestion.size() >= 5 + index_offset_q)
                        iv.setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListQuestion.get(4 + index_offset_q), "drawable", funView.mContext.getPackageName()));
                    else if (iv != null)
                        iv.setImageResource(R.drawable.question_alpha);

                // The size step runs for any fifth slot that exists, the placeholder included, and
                // the sixth to ninth slots are reached only inside this block.
                if (iv != null) {
                    frame = iv.getLayoutParams();
                    frame.width = width_filter;
                    frame.height = frame.width;
                    iv.setLayoutParams(frame);

                    // 8q_4a adds question images 6 to 8 from list indexes 5 to 7 plus the offset
                    // and puts the placeholder in slot 9, so these puzzles need eight image
                    // entries.
                    if (funView.mCurrentPuzzle.layoutType == Puzzle.LAYOUT_TYPE_IMAGE_8q_4a) {
                        iv = (ImageView) rl.findViewById(R.id.question_img6);
                        iv.setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListQuestion.get(5 + index_offset_q), "drawable", funView.mContext.getPackageName()));
                        frame = iv.getLayoutParams();
                        frame.width = width_filter;
                        frame.height = frame.width;
                        iv.setLayoutParams(frame);

                        iv = (ImageView) rl.findViewById(R.id.question_img7);
                        iv.setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListQuestion.get(6 + index_offset_q), "drawable", funView.mContext.getPackageName()));
                        frame = iv.getLayoutParams();
                        frame.width = width_filter;
                        frame.height = frame.width;
                        iv.setLayoutParams(frame);

                        iv = (ImageView) rl.findViewById(R.id.question_img8);
                        iv.setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListQuestion.get(7 + index_offset_q), "drawable", funView.mContext.getPackageName()));
                        frame = iv.getLayoutParams();
                        frame.width = width_filter;
                        frame.height = frame.width;
                        iv.setLayoutParams(frame);


                        iv = (ImageView) rl.findViewById(R.id.question_img9);
                        iv.setImageResource(R.drawable.question_alpha);
                        frame = iv.getLayoutParams();
                        frame.width = width_filter;
                        frame.height = frame.width;
                        iv.setLayoutParams(frame);
                    } else if (funView.mCurrentPuzzle.layoutType == Puzzle.LAYOUT_TYPE_IMAGE_6q_4a) {
                        iv = (ImageView) rl.findViewById(R.id.question_img6);
                        iv.setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListQuestion.get(5 + index_offset_q), "drawable", funView.mContext.getPackageName()));
                        frame = iv.getLayoutParams();
                        frame.width = width_filter;
                        frame.height = frame.width;
                        iv.setLayoutParams(frame);
                    }
                }

                // answer images are scaled relative to the question images, depending on the layout
                if (funView.mCurrentPuzzle.layoutType == Puzzle.LAYOUT_TYPE_IMAGE_4q_3a)
                    width_filter = width_filter * 14 / 10;
                else
                    width_filter = width_filter * 7 / 9;

                // Answer size comes from the question size in integer arithmetic: 4q_3a enlarges
                // it, 231*14/10 = 323, and the other layouts shrink it, 308*7/9 = 239.
                final ImageView iv_a1 = (ImageView) rl.findViewById(R.id.answer_img1);
                iv_a1.setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(0), "drawable", funView.mContext.getPackageName()));
                frame = iv_a1.getLayoutParams();
                frame.width = width_filter;
                frame.height = width_filter;
                iv_a1.setLayoutParams(frame);
                // Image answers are drawable names; the name itself is what is compared with
                // stringSolution, ignoring case.
                if (funView.mCurrentPuzzle.stringListAnswer.get(0).equalsIgnoreCase(funView.mCurrentPuzzle.stringSolution)) {
                    iv_a1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                if (funView.mAnswerFailed) {
                                    PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle was not solved the first time, but the user still found the correct solution
                                    funView.celebrateSuccess(true, false);
                                } else {
                                    PuzzleGenerator.setPuzzleSolved(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle solved correct on the first try
                                    funView.celebrateSuccess(true, true);
                                }
                                funView.mAnswerFailed = false;
                            }
                        }
                    });
                } else {
                    iv_a1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                funView.mCurrentPuzzle.failedAnswer.add(1);
                                if (!v.hasFocus())
                                    v.requestFocus();
                                funView.propagateFail(true, iv_a1);
                            }
                        }
                    });
                }
                if (funView.mCurrentPuzzle.failedAnswer.contains(1)) {
                    iv_a1.getBackground().setAlpha(120);
                }

                DrareVexTools.addFocusStateHandlerToView(iv_a1, funView.mContext, R.anim.focus_set);

                // Initial focus goes to the first answer image.
                iv_a1.requestFocus();


                // Answer image 2 reads list index 1 and records failure number 2.
                final ImageView iv_a2 = (ImageView) rl.findViewById(R.id.answer_img2);
                iv_a2.setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(1), "drawable", funView.mContext.getPackageName()));
                frame = iv_a2.getLayoutParams();
                frame.width = width_filter;
                frame.height = frame.width;
                iv_a2.setLayoutParams(frame);
                if (funView.mCurrentPuzzle.stringListAnswer.get(1).equalsIgnoreCase(funView.mCurrentPuzzle.stringSolution)) {
                    iv_a2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                if (funView.mAnswerFailed) {
                                    PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle was not solved the first time, but the user still found the correct solution
                                    funView.celebrateSuccess(true, false);
                                } else {
                                    PuzzleGenerator.setPuzzleSolved(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle solved correct on the first try
                                    funView.celebrateSuccess(true, true);
                                }
                                funView.mAnswerFailed = false;
                            }
                        }
                    });
                } else {
                    iv_a2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                funView.mCurrentPuzzle.failedAnswer.add(2);
                                if (!v.hasFocus())
                                    v.requestFocus();
                                funView.propagateFail(true, iv_a2);
                            }
                        }
                    });
                }
                if (funView.mCurrentPuzzle.failedAnswer.contains(2)) {
                    iv_a2.getBackground().setAlpha(120);
                }

                DrareVexTools.addFocusStateHandlerToView(iv_a2, funView.mContext, R.anim.focus_set);


                // Answer image 3 reads list index 2 and records failure number 3; every image
                // layout has it.
                final ImageView iv_a3 = (ImageView) rl.findViewById(R.id.answer_img3);
                iv_a3.setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(2), "drawable", funView.mContext.getPackageName()));
                frame = iv_a3.getLayoutParams();
                frame.width = width_filter;
                frame.height = frame.width;
                iv_a3.setLayoutParams(frame);
                if (funView.mCurrentPuzzle.stringListAnswer.get(2).equalsIgnoreCase(funView.mCurrentPuzzle.stringSolution)) {
                    iv_a3.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                if (funView.mAnswerFailed) {
                                    PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle was not solved the first time, but the user still found the correct solution
                                    funView.celebrateSuccess(true, false);
                                } else {
                                    PuzzleGenerator.setPuzzleSolved(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle solved correct on the first try
                                    funView.celebrateSuccess(true, true);
                                }
                                funView.mAnswerFailed = false;
                            }
                        }
                    });
                } else {
                    iv_a3.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                funView.mCurrentPuzzle.failedAnswer.add(3);
                                if (!v.hasFocus())
                                    v.requestFocus();
                                funView.propagateFail(true, iv_a3);
                            }
                        }
                    });
                }
                if (funView.mCurrentPuzzle.failedAnswer.contains(3)) {
                    iv_a3.getBackground().setAlpha(120);
                }

                DrareVexTools.addFocusStateHandlerToView(iv_a3, funView.mContext, R.anim.focus_set);


                // layout 50 only has three possible answers
                if (funView.mCurrentPuzzle.layoutType != Puzzle.LAYOUT_TYPE_IMAGE_4q_3a) {
                    // The fourth answer image, list index 3, exists in every image layout except
                    // 4q_3a.
                    final ImageView iv_a4 = (ImageView) rl.findViewById(R.id.answer_img4);
                    iv_a4.setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(3), "drawable", funView.mContext.getPackageName()));
                    frame = iv_a4.getLayoutParams();
                    frame.width = width_filter;
                    frame.height = frame.width;
                    iv_a4.setLayoutParams(frame);
                    if (funView.mCurrentPuzzle.stringListAnswer.get(3).equalsIgnoreCase(funView.mCurrentPuzzle.stringSolution)) {
                        iv_a4.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v)
                            {
                                if (funView.mCurrentPuzzle != null)
                                {
                                    if (funView.mAnswerFailed) {
                                        PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                        funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                        funView.mCurrentPuzzle = null;
                                        // puzzle was not solved the first time, but the user still found the correct solution
                                        funView.celebrateSuccess(true, false);
                                    } else {
                                        PuzzleGenerator.setPuzzleSolved(funView.mCurrentPuzzle);
                                        funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                        funView.mCurrentPuzzle = null;
                                        // puzzle solved correct on the first try
                                        funView.celebrateSuccess(true, true);
                                    }
                                    funView.mAnswerFailed = false;
                                }
                            }
                        });
                    } else {
                        iv_a4.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v)
                            {
                                if (funView.mCurrentPuzzle != null)
                                {
                                    PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                    funView.mCurrentPuzzle.failedAnswer.add(4);
                                    if (!v.hasFocus())
                                        v.requestFocus();
                                    funView.propagateFail(true, iv_a4);
                                }
                            }
                        });
                    }
                    if (funView.mCurrentPuzzle.failedAnswer.contains(4)) {
                        iv_a4.getBackground().setAlpha(120);
                    }

                    DrareVexTools.addFocusStateHandlerToView(iv_a4, funView.mContext, R.anim.focus_set);
                }


                // layouts 30, 40 and 50 have no fifth answer
                if (funView.mCurrentPuzzle.layoutType != Puzzle.LAYOUT_TYPE_IMAGE_8q_4a && funView.mCurrentPuzzle.layoutType != Puzzle.LAYOUT_TYPE_IMAGE_6q_4a && funView.mCurrentPuzzle.layoutType != Puzzle.LAYOUT_TYPE_IMAGE_4q_3a) {
                    // The fifth answer image exists only in the default image layouts, whose
                    // puzzles need five answer entries.
                    final ImageView iv_a5 = (ImageView) rl.findViewById(R.id.answer_img5);
                    iv_a5.setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(4), "drawable", funView.mContext.getPackageName()));
                    frame = iv_a5.getLayoutParams();
                    frame.width = width_filter;
                    frame.height = frame.width;
                    iv_a5.setLayoutParams(frame);
                    if (funView.mCurrentPuzzle.stringListAnswer.get(4).equalsIgnoreCase(funView.mCurrentPuzzle.stringSolution)) {
                        iv_a5.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v)
                            {
                                if (funView.mCurrentPuzzle != null)
                                {
                                    if (funView.mAnswerFailed) {
                                        PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                        funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                        funView.mCurrentPuzzle = null;
                                        // puzzle was not solved the first time, but the user still found the correct solution
                                        funView.celebrateSuccess(true, false);
                                    } else {
                                        PuzzleGenerator.setPuzzleSolved(funView.mCurrentPuzzle);
                                        funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                        funView.mCurrentPuzzle = null;
                                        // puzzle solved correct on the first try
                                        funView.celebrateSuccess(true, true);
                                    }
                                    funView.mAnswerFailed = false;
                                }
                            }
                        });
                    } else {
                        iv_a5.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v)
                            {
                                if (funView.mCurrentPuzzle != null) {
                                    PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                    funView.mCurrentPuzzle.failedAnswer.add(5);
                                    if (!v.hasFocus())
                                        v.requestFocus();
                                    funView.propagateFail(true, iv_a5);
                                }
                            }
                        });
                    }
                    if (funView.mCurrentPuzzle.failedAnswer.contains(5)) {
                        iv_a5.getBackground().setAlpha(120);
                    }

                    DrareVexTools.addFocusStateHandlerToView(iv_a5, funView.mContext, R.anim.focus_set);
                }

                // Ends the image-series case.
                break;
            }

            // find outsider - all answers are strings
            case Puzzle.PATTERN_OUTSIDER_STRING:
            {
                int width_filter;
                Boolean is_landscape;
                double length_width_factor;
                String s1;

                // Portrait outsider layout. Resource-string answers get 23*1080/80 = 310 and
                // literal answers 1080/4.5 = 240 on a 1080-wide screen.
                if (height > width) {
                    is_landscape = false;
                    length_width_factor = (double) height / (double) width;
                    v = activity.getLayoutInflater().inflate(R.layout.outsider_string_slim, null, false);
                    rl = (RelativeLayout) v.findViewById(R.id.rl_outsider_string);
                    tl = (TableLayout) rl.findViewById(R.id.tl_answer);
                    if (funView.mCurrentPuzzle.is_stringresource) {
                        width_filter = (int) (23 * width / 80f);
                    } else {
                        width_filter = (int) (width / 4.5f);
                    }
                } else {
                    // Landscape on 1920 wide: resource answers get 2.6*1920/15 = 332, literal
                    // answers 1920/6 = 320.
                    is_landscape = true;
                    length_width_factor = (double) width / (double) height;
                    v = activity.getLayoutInflater().inflate(R.layout.outsider_string, null, false);
                    rl = (RelativeLayout) v.findViewById(R.id.rl_outsider_string);
                    tl = (TableLayout) rl.findViewById(R.id.tl_answer);
                    if (funView.mCurrentPuzzle.is_stringresource) {
                        width_filter = (int) (2.6f * width / 15f);
                    } else {
                        width_filter = (int) (width / 6f);
                    }
                }

                // The description comes from the first question entry when there is one; an empty
                // question list falls back to the default outsider description resource.
                tv = (TextView) rl.findViewById(R.id.description);
                DrareVexTools.format_textviewtext(tv, false, true);
                if (funView.mCurrentPuzzle.stringListQuestion.size() > 0)
                    s1 = activity.getText(resources.getIdentifier(funView.mCurrentPuzzle.stringListQuestion.get(0).toString(), "string", funView.mContext.getPackageName())).toString(); // get the description of puzzle
                else
                    s1 = activity.getText(R.string.outsider_description_string).toString(); // get the default description
                tv.setText(s1);
                Double lines_factor = 1.0d;
                // lines factor needed when text spans over more than one line
                lines_factor = DrareVexTools.getLinesfactor(s1, is_landscape, true);
                // The description fits 5/6 of the screen width times the lines factor.
                DrareVexTools.shrinkText(tv, (int) (lines_factor * 5 * width / 6f), s1);


                // One sample string serves all five cells, built from resource names or literal
                // text to match is_stringresource.
                String sampletext = "";
                if (funView.mCurrentPuzzle.is_stringresource)
                {
                    sampletext = DrareVexTools.getSampleString(funView.mCurrentPuzzle.stringListAnswer, context, true);
                }
                else {
                    sampletext = DrareVexTools.getSampleString(funView.mCurrentPuzzle.stringListAnswer, context, false);
                }


                // Outsider string layouts always have five cells, so the answer list needs entries
                // at indexes 0 to 4.
                final TextView tv_a1 = (TextView) rl.findViewById(R.id.answer1);
                DrareVexTools.format_textviewtext(tv_a1, false, true);
                if (funView.mCurrentPuzzle.is_stringresource) {
                    tv_a1.setText(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(0).toString(), "string", funView.mContext.getPackageName()));
                } else {
                    tv_a1.setText(funView.mCurrentPuzzle.stringListAnswer.get(0).toString());
                }
                // Every cell shrinks against the same width_filter and sample text.
                DrareVexTools.shrinkText(tv_a1, width_filter, sampletext);
                // The odd one out is the entry equal to stringSolution; that cell alone gets the
                // success listener.
                if (funView.mCurrentPuzzle.stringListAnswer.get(0).equalsIgnoreCase(funView.mCurrentPuzzle.stringSolution)) {
                    tv_a1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                if (funView.mAnswerFailed) {
                                    PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle was not solved the first time, but the user still found the correct solution
                                    funView.celebrateSuccess(true, false);
                                } else {
                                    PuzzleGenerator.setPuzzleSolved(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle solved correct on the first try
                                    funView.celebrateSuccess(true, true);
                                }
                                funView.mAnswerFailed = false;
                            }
                        }
                    });
                } else {
                    tv_a1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                // A wrong pick marks the puzzle played and stores cell number 1
                                // for dimming on a later rebuild.
                                PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                funView.mCurrentPuzzle.failedAnswer.add(1);
                                if (!v.hasFocus())
                                    v.requestFocus();
                                funView.propagateFail(true, tv_a1);
                            }
                        }
                    });
                }
                if (funView.mCurrentPuzzle.failedAnswer.contains(1)) {
                    tv_a1.getBackground().setAlpha(120);
                }

                DrareVexTools.addFocusStateHandlerToView(tv_a1, funView.mContext, R.anim.focus_set);

                // Initial focus goes to the first answer cell.
                tv_a1.requestFocus();


                // Cell 2 reads list index 1 and records failure number 2.
                final TextView tv_a2 = (TextView) rl.findViewById(R.id.answer2);
                DrareVexTools.format_textviewtext(tv_a2, false, true);
                if (funView.mCurrentPuzzle.is_stringresource) {
                    tv_a2.setText(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(1).toString(), "string", funView.mContext.getPackageName()));
                } else {
                    tv_a2.setText(funView.mCurrentPuzzle.stringListAnswer.get(1).toString());
                }
                DrareVexTools.shrinkText(tv_a2, width_filter, sampletext);
                if (funView.mCurrentPuzzle.stringListAnswer.get(1).equalsIgnoreCase(funView.mCurrentPuzzle.stringSolution)) {
                    tv_a2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                if (funView.mAnswerFailed) {
                                    PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle was not solved the first time, but the user still found the correct solution
                                    funView.celebrateSuccess(true, false);
                                } else {
                                    PuzzleGenerator.setPuzzleSolved(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle solved correct on the first try
                                    funView.celebrateSuccess(true, true);
                                }
                                funView.mAnswerFailed = false;
                            }
                        }
                    });
                } else {
                    tv_a2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                funView.mCurrentPuzzle.failedAnswer.add(2);
                                if (!v.hasFocus())
                                    v.requestFocus();
                                funView.propagateFail(true, tv_a2);
                            }
                        }
                    });
                }
                if (funView.mCurrentPuzzle.failedAnswer.contains(2)) {
                    tv_a2.getBackground().setAlpha(120);
                }

                DrareVexTools.addFocusStateHandlerToView(tv_a2, funView.mContext, R.anim.focus_set);


                // Cell 3 reads list index 2 and records failure number 3.
                final TextView tv_a3 = (TextView) rl.findViewById(R.id.answer3);
                DrareVexTools.format_textviewtext(tv_a3, false, true);
                if (funView.mCurrentPuzzle.is_stringresource) {
                    tv_a3.setText(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(2).toString(), "string", funView.mContext.getPackageName()));
                } else {
                    tv_a3.setText(funView.mCurrentPuzzle.stringListAnswer.get(2).toString());
                }
                DrareVexTools.shrinkText(tv_a3, width_filter, sampletext);
                if (funView.mCurrentPuzzle.stringListAnswer.get(2).equalsIgnoreCase(funView.mCurrentPuzzle.stringSolution)) {
                    tv_a3.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                if (funView.mAnswerFailed) {
                                    PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle was not solved the first time, but the user still found the correct solution
                                    funView.celebrateSuccess(true, false);
                                } else {
                                    PuzzleGenerator.setPuzzleSolved(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle solved correct on the first try
                                    funView.celebrateSuccess(true, true);
                                }
                                funView.mAnswerFailed = false;
                            }
                        }
                    });
                } else {
                    tv_a3.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (funView.mCurrentPuzzle != null) {
                                PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                funView.mCurrentPuzzle.failedAnswer.add(3);
                                if (!v.hasFocus())
                                    v.requestFocus();
                                funView.propagateFail(true, tv_a3);
                            }
                        }
                    });
                }
                if (funView.mCurrentPuzzle.failedAnswer.contains(3)) {
                    tv_a3.getBackground().setAlpha(120);
                }

                DrareVexTools.addFocusStateHandlerToView(tv_a3, funView.mContext, R.anim.focus_set);


                // Cell 4 reads list index 3 and records failure number 4.
                final TextView tv_a4 = (TextView) rl.findViewById(R.id.answer4);
                DrareVexTools.format_textviewtext(tv_a4, false, true);
                if (funView.mCurrentPuzzle.is_stringresource) {
                    tv_a4.setText(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(3).toString(), "string", funView.mContext.getPackageName()));
                } else {
                    tv_a4.setText(funView.mCurrentPuzzle.stringListAnswer.get(3).toString());
                }
                DrareVexTools.shrinkText(tv_a4, width_filter, sampletext);
                if (funView.mCurrentPuzzle.stringListAnswer.get(3).equalsIgnoreCase(funView.mCurrentPuzzle.stringSolution)) {
                    tv_a4.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                if (funView.mAnswerFailed) {
                                    PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle was not solved the first time, but the user still found the correct solution
                                    funView.celebrateSuccess(true, false);
                                } else {
                                    PuzzleGenerator.setPuzzleSolved(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle solved correct on the first try
                                    funView.celebrateSuccess(true, true);
                                }
                                funView.mAnswerFailed = false;
                            }
                        }
                    });
                } else {
                    tv_a4.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (funView.mCurrentPuzzle != null) {
                                PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                funView.mCurrentPuzzle.failedAnswer.add(4);
                                if (!v.hasFocus())
                                    v.requestFocus();
                                funView.propagateFail(true, tv_a4);
                            }
                        }
                    });
                }
                if (funView.mCurrentPuzzle.failedAnswer.contains(4)) {
                    tv_a4.getBackground().setAlpha(120);
                }

                DrareVexTools.addFocusStateHandlerToView(tv_a4, funView.mContext, R.anim.focus_set);


                // Cell 5 reads list index 4 and records failure number 5.
                final TextView tv_a5 = (TextView) rl.findViewById(R.id.answer5);
                DrareVexTools.format_textviewtext(tv_a5, false, true);
                if (funView.mCurrentPuzzle.is_stringresource) {
                    tv_a5.setText(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(4).toString(), "string", funView.mContext.getPackageName()));
                } else {
                    tv_a5.setText(funView.mCurrentPuzzle.stringListAnswer.get(4).toString());
                }
                DrareVexTools.shrinkText(tv_a5, width_filter, sampletext);
                if (funView.mCurrentPuzzle.stringListAnswer.get(4).equalsIgnoreCase(funView.mCurrentPuzzle.stringSolution)) {
                    tv_a5.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                if (funView.mAnswerFailed) {
                                    PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle was not solved the first time, but the user still found the correct solution
                                    funView.celebrateSuccess(true, false);
                                } else {
                                    PuzzleGenerator.setPuzzleSolved(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle solved correct on the first try
                                    funView.celebrateSuccess(true, true);
                                }
                                funView.mAnswerFailed = false;
                            }
                        }
                    });
                } else {
                    tv_a5.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                funView.mCurrentPuzzle.failedAnswer.add(5);
                                if (!v.hasFocus())
                                    v.requestFocus();
                                funView.propagateFail(true, tv_a5);
                            }
                        }
                    });
                }
                if (funView.mCurrentPuzzle.failedAnswer.contains(5)) {
                    tv_a5.getBackground().setAlpha(120);
                }

                DrareVexTools.addFocusStateHandlerToView(tv_a5, funView.mContext, R.anim.focus_set);


                // Ends the outsider-string case.
                break;
            }

            // find outsider - all answers are images
            case Puzzle.PATTERN_OUTSIDER_IMAGE:
            {
                int width_filter;
                Boolean is_landscape;
                double length_width_factor;
                String s1;

                // Portrait outsider images are squares of width/4, 270 on a 1080-wide screen;
                // landscape uses width/6, 320 on 1920. The two layouts use different root ids.
                if (height > width) {
                    is_landscape = false;
                    length_width_factor = (double) height / (double) width;
                    v = activity.getLayoutInflater().inflate(R.layout.outsider_image_slim, null, false);
                    rl = (RelativeLayout) v.findViewById(R.id.rl_outsider_image_slim);
                    tl = (TableLayout) rl.findViewById(R.id.tl_answer);
                    width_filter = (int) (width / 4f);
                } else {
                    is_landscape = true;
                    length_width_factor = (double) width / (double) height;
                    v = activity.getLayoutInflater().inflate(R.layout.outsider_image, null, false);
                    rl = (RelativeLayout) v.findViewById(R.id.rl_outsider_image);
                    tl = (TableLayout) rl.findViewById(R.id.tl_answer);
                    width_filter = (int) (width / 6f);
                }

                // The same description fallback as the string outsider applies.
                tv = (TextView) rl.findViewById(R.id.description);
                DrareVexTools.format_textviewtext(tv, false, true);
                if (funView.mCurrentPuzzle.stringListQuestion.size() > 0)
                    s1 = activity.getText(resources.getIdentifier(funView.mCurrentPuzzle.stringListQuestion.get(0).toString(), "string", funView.mContext.getPackageName())).toString(); // get the description of puzzle
                else
                    s1 = activity.getText(R.string.outsider_description_string).toString(); // get the default description
                tv.setText(s1);
                Double lines_factor = 1.0d;
                // lines factor needed when text spans over more than one line
                lines_factor = DrareVexTools.getLinesfactor(s1, is_landscape, true);
                DrareVexTools.shrinkText(tv, (int) (lines_factor * 5 * width / 6f), s1);


                // Five square answer images are taken from drawable names at list indexes 0 to 4.
                final ImageView iv_a1 = (ImageView) rl.findViewById(R.id.answer_img1);
                iv_a1.setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(0), "drawable", funView.mContext.getPackageName()));
                frame = iv_a1.getLayoutParams();
                frame.width = width_filter;
                frame.height = frame.width;
                iv_a1.setLayoutParams(frame);
                // The drawable name equal to stringSolution, ignoring case, marks the odd one out.
                if (funView.mCurrentPuzzle.stringListAnswer.get(0).equalsIgnoreCase(funView.mCurrentPuzzle.stringSolution)) {
                    iv_a1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                if (funView.mAnswerFailed) {
                                    PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle was not solved the first time, but the user still found the correct solution
                                    funView.celebrateSuccess(true, false);
                                } else {
                                    PuzzleGenerator.setPuzzleSolved(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle solved correct on the first try
                                    funView.celebrateSuccess(true, true);
                                }
                                funView.mAnswerFailed = false;
                            }
                        }
                    });
                } else {
                    iv_a1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                funView.mCurrentPuzzle.failedAnswer.add(1);
                                if (!v.hasFocus())
                                    v.requestFocus();
                                funView.propagateFail(true, iv_a1);
                            }
                        }
                    });
                }
                if (funView.mCurrentPuzzle.failedAnswer.contains(1)) {
                    iv_a1.getBackground().setAlpha(120);
                }

                DrareVexTools.addFocusStateHandlerToView(iv_a1, funView.mContext, R.anim.focus_set);

                // Initial focus goes to the first answer image.
                iv_a1.requestFocus();


                // Image 2 reads list index 1 and records failure number 2.
                final ImageView iv_a2 = (ImageView) rl.findViewById(R.id.answer_img2);
                iv_a2.setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(1), "drawable", funView.mContext.getPackageName()));
                frame = iv_a2.getLayoutParams();
                frame.width = width_filter;
                frame.height = frame.width;
                iv_a2.setLayoutParams(frame);
                if (funView.mCurrentPuzzle.stringListAnswer.get(1).equalsIgnoreCase(funView.mCurrentPuzzle.stringSolution)) {
                    iv_a2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                if (funView.mAnswerFailed) {
                                    PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle was not solved the first time, but the user still found the correct solution
                                    funView.celebrateSuccess(true, false);
                                } else {
                                    PuzzleGenerator.setPuzzleSolved(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle solved correct on the first try
                                    funView.celebrateSuccess(true, true);
                                }
                                funView.mAnswerFailed = false;
                            }
                        }
                    });
                } else {
                    iv_a2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                funView.mCurrentPuzzle.failedAnswer.add(2);
                                if (!v.hasFocus())
                                    v.requestFocus();
                                funView.propagateFail(true, iv_a2);
                            }
                        }
                    });
                }
                if (funView.mCurrentPuzzle.failedAnswer.contains(2)) {
                    iv_a2.getBackground().setAlpha(120);
                }

                DrareVexTools.addFocusStateHandlerToView(iv_a2, funView.mContext, R.anim.focus_set);


                // Image 3 reads list index 2 and records failure number 3.
                final ImageView iv_a3 = (ImageView) rl.findViewById(R.id.answer_img3);
                iv_a3.setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(2), "drawable", funView.mContext.getPackageName()));
                frame = iv_a3.getLayoutParams();
                frame.width = width_filter;
                frame.height = frame.width;
                iv_a3.setLayoutParams(frame);
                if (funView.mCurrentPuzzle.stringListAnswer.get(2).equalsIgnoreCase(funView.mCurrentPuzzle.stringSolution)) {
                    iv_a3.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                if (funView.mAnswerFailed) {
                                    PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle was not solved the first time, but the user still found the correct solution
                                    funView.celebrateSuccess(true, false);
                                } else {
                                    PuzzleGenerator.setPuzzleSolved(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle solved correct on the first try
                                    funView.celebrateSuccess(true, true);
                                }
                                funView.mAnswerFailed = false;
                            }
                        }
                    });
                } else {
                    iv_a3.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                funView.mCurrentPuzzle.failedAnswer.add(3);
                                if (!v.hasFocus())
                                    v.requestFocus();
                                funView.propagateFail(true, iv_a3);
                            }
                        }
                    });
                }
                if (funView.mCurrentPuzzle.failedAnswer.contains(3)) {
                    iv_a3.getBackground().setAlpha(120);
                }

                DrareVexTools.addFocusStateHandlerToView(iv_a3, funView.mContext, R.anim.focus_set);


                // Image 4 reads list index 3 and records failure number 4.
                final ImageView iv_a4 = (ImageView) rl.findViewById(R.id.answer_img4);
                iv_a4.setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(3), "drawable", funView.mContext.getPackageName()));
                frame = iv_a4.getLayoutParams();
                frame.width = width_filter;
                frame.height = frame.width;
                iv_a4.setLayoutParams(frame);
                if (funView.mCurrentPuzzle.stringListAnswer.get(3).equalsIgnoreCase(funView.mCurrentPuzzle.stringSolution)) {
                    iv_a4.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                if (funView.mAnswerFailed) {
                                    PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle was not solved the first time, but the user still found the correct solution
                                    funView.celebrateSuccess(true, false);
                                } else {
                                    PuzzleGenerator.setPuzzleSolved(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle solved correct on the first try
                                    funView.celebrateSuccess(true, true);
                                }
                                funView.mAnswerFailed = false;
                            }
                        }
                    });
                } else {
                    iv_a4.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                funView.mCurrentPuzzle.failedAnswer.add(4);
                                if (!v.hasFocus())
                                    v.requestFocus();
                                funView.propagateFail(true, iv_a4);
                            }
                        }
                    });
                }
                if (funView.mCurrentPuzzle.failedAnswer.contains(4)) {
                    iv_a4.getBackground().setAlpha(120);
                }

                DrareVexTools.addFocusStateHandlerToView(iv_a4, funView.mContext, R.anim.focus_set);


                // Image 5 reads list index 4 and records failure number 5.
                final ImageView iv_a5 = (ImageView) rl.findViewById(R.id.answer_img5);
                iv_a5.setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(4), "drawable", funView.mContext.getPackageName()));
                frame = iv_a5.getLayoutParams();
                frame.width = width_filter;
                frame.height = frame.width;
                iv_a5.setLayoutParams(frame);
                if (funView.mCurrentPuzzle.stringListAnswer.get(4).equalsIgnoreCase(funView.mCurrentPuzzle.stringSolution)) {
                    iv_a5.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                if (funView.mAnswerFailed) {
                                    PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle was not solved the first time, but the user still found the correct solution
                                    funView.celebrateSuccess(true, false);
                                } else {
                                    PuzzleGenerator.setPuzzleSolved(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle solved correct on the first try
                                    funView.celebrateSuccess(true, true);
                                }
                                funView.mAnswerFailed = false;
                            }
                        }
                    });
                } else {
                    iv_a5.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                funView.mCurrentPuzzle.failedAnswer.add(5);
                                if (!v.hasFocus())
                                    v.requestFocus();
                                funView.propagateFail(true, iv_a5);
                            }
                        }
                    });
                }
                if (funView.mCurrentPuzzle.failedAnswer.contains(5)) {
                    iv_a5.getBackground().setAlpha(120);
                }

                DrareVexTools.addFocusStateHandlerToView(iv_a5, funView.mContext, R.anim.focus_set);


                // Ends the outsider-image case.
                break;
            }

            // premium content - all answers are either strings or images
            case Puzzle.PATTERN_PREMIUM_CONTENT_COMPLETE_IMAGE:
            {
                int width_filter;
                Boolean is_landscape;
                double length_width_factor;
                double lines_factor;
                String s1 = "";
                String sampletext = "";

                // is_stringresource picks between a text-answer layout and an image-answer layout,
                // each in a slim portrait form and a landscape form.
                if (height > width) {
                    is_landscape = false;
                    length_width_factor = (double) height / (double) width;
                    if (funView.mCurrentPuzzle.is_stringresource) {
                        v = activity.getLayoutInflater().inflate(R.layout.premium_content_image_txt_slim, null, false);
                    } else {
                        v = activity.getLayoutInflater().inflate(R.layout.premium_content_image_slim, null, false);
                    }

                    rl = (RelativeLayout) v.findViewById(R.id.rl_premium_content_image_slim);
                    RelativeLayout rl_question_and_answer = (RelativeLayout) v.findViewById(R.id.rl_premium_content_image_slim_question_answer);

                    // On 1080x1920 (factor 1.78) width_filter is 14*1080/80 = 189; a 1536x2048
                    // screen (factor 1.33) gets 14*1536/90 = 238.
                    if (length_width_factor <= 4.0 / 3.0) {
                        width_filter = (int) (14 * width / 90f);
                    } else {
                        width_filter = (int) (14 * width / 80f);
                    }
                } else {
                    is_landscape = true;
                    length_width_factor = (double) width / (double) height;
                    if (funView.mCurrentPuzzle.is_stringresource) {
                        v = activity.getLayoutInflater().inflate(R.layout.premium_content_image_txt, null, false);
                    } else {
                        v = activity.getLayoutInflater().inflate(R.layout.premium_content_image, null, false);
                    }

                    rl = (RelativeLayout) v.findViewById(R.id.rl_premium_content_image);
                    tl = (TableLayout) rl.findViewById(R.id.tl_question_and_answer);

                    // On 1920x1080 (factor 1.78, not above 1.9) width_filter is 9*1920/60 = 288; a
                    // 2400x1080 screen gets 9*2400/70 = 308.
                    if (length_width_factor > 1.9f)
                        width_filter = (int) (9 * width / 70f);
                    else
                        width_filter = (int) (9 * width / 60f);
                }

                // Text answers need a sample string from the answer resource names; for image
                // answers sampletext stays empty and is not used.
                if (funView.mCurrentPuzzle.is_stringresource)
                {
                    width_filter = 1 * width_filter;
                    sampletext = DrareVexTools.getSampleString(funView.mCurrentPuzzle.stringListAnswer, context, true);
                }

                tv = (TextView) rl.findViewById(R.id.description);
                DrareVexTools.format_textviewtext(tv, false, true);
                // The description comes from fixed resources for the two built-in types and from
                // question entry 0 for the generic type; for any other type s1 stays empty and
                // setText is not called.
                switch (funView.mCurrentPuzzle.question_description_type) {
                    case Puzzle.DESCRIPTION_TYPE_COMPLETE_USEFULLY: {
                        s1 = activity.getText(R.string.premium_content_description_useful).toString();
                        tv.setText(s1);
                        break;
                    }
                    case Puzzle.DESCRIPTION_TYPE_ANALOGY: {
                        s1 = activity.getText(R.string.premium_content_analogy).toString();
                        tv.setText(s1);
                        break;
                    }
                    case Puzzle.DESCRIPTION_TYPE_GENERIC: {
                        s1 = activity.getText(resources.getIdentifier(funView.mCurrentPuzzle.stringListQuestion.get(0).toString(), "string", funView.mContext.getPackageName())).toString();
                        tv.setText(s1);
                        break;
                    }
                    default:
                        break;
                }
                // lines factor needed when text spans over more than one line
                lines_factor = DrareVexTools.getLinesfactor(s1, is_landscape, false);
                DrareVexTools.shrinkText(tv, (int) (lines_factor * 4 * width / 5f), s1);


                // The question image is entry 1 when entry 0 holds the generic description,
                // otherwise entry 0.
                iv = (ImageView) rl.findViewById(R.id.question_img1);
                if (funView.mCurrentPuzzle.question_description_type == Puzzle.DESCRIPTION_TYPE_GENERIC)
                    iv.setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListQuestion.get(1), "drawable", funView.mContext.getPackageName()));
                else
                    iv.setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListQuestion.get(0), "drawable", funView.mContext.getPackageName()));
                frame = iv.getLayoutParams();
                // A positive width_height_factor gives a width of 10/3 of width_filter and a
                // height of that width divided by the factor in integer arithmetic: 189 gives 630
                // wide, and factor 2 gives 315 high.
                if (funView.mCurrentPuzzle.width_height_factor > 0) {
                    frame.width = (int) (10 * width_filter / 3f);
                    frame.height = frame.width / funView.mCurrentPuzzle.width_height_factor;
                } else
                {
                    // Without a factor the image is square: text-answer layouts use 10/4
                    // (landscape) or 15/4 (portrait) of width_filter, 15*189/4 = 708 in the
                    // portrait example; image-answer layouts use 47/20 or 85/20, 85*189/20 = 803.
                    if (funView.mCurrentPuzzle.is_stringresource)
                    {
                        if (is_landscape)
                        {
                            frame.width = (int) (10 * width_filter / 4f);
                            frame.height = (int) (10 * width_filter / 4f);
                        } else {
                            frame.width = (int) (15 * width_filter / 4f);
                            frame.height = (int) (15 * width_filter / 4f);
                        }
                    }
                    else {
                        if (is_landscape) {
                            frame.width = (int) (47 * width_filter / 20f);
                            frame.height = (int) (47 * width_filter / 20f);
                        } else {
                            frame.width = (int) (85 * width_filter / 20f);
                            frame.height = (int) (85 * width_filter / 20f);
                        }
                    }
                }
                iv.setLayoutParams(frame);


                // Declared as a final View so the listeners below can use it whichever branch
                // built it.
                final View v_a1;
                if (funView.mCurrentPuzzle.is_stringresource)
                {
                    // Text answers are 1.8 times as wide as high: 340 by 189 for width_filter 189.
                    v_a1 = (TextView)rl.findViewById(R.id.answer_txt1);
                    frame = v_a1.getLayoutParams();
                    frame.width = (int) (1.8f * width_filter / 1f);
                    frame.height = (int) (1 * width_filter / 1f);
                    v_a1.setLayoutParams(frame);
                    ((TextView)v_a1).setText(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(0), "string", funView.mContext.getPackageName()));
                    DrareVexTools.format_textviewtext(((TextView)v_a1), false, true);
                    DrareVexTools.shrinkText(((TextView)v_a1), width_filter, sampletext);
                }
                else
                {
                    v_a1 = (ImageView)rl.findViewById(R.id.answer_img1);
                    ((ImageView)v_a1).setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(0), "drawable", funView.mContext.getPackageName()));
                    frame = v_a1.getLayoutParams();
                    // Image answers are sized by layout type: extra wide uses 6/4 by 7/6 of
                    // width_filter (283 by 220 for 189), wide uses 7/4 by 8/6 (330 by 252), any
                    // other type is square.
                    if (funView.mCurrentPuzzle.layoutType == Puzzle.LAYOUT_TYPE_XWIDE_ANSWER_IMAGE)
                    {
                        frame.width = (int) (6 * width_filter / 4f);
                        frame.height = (int) (7 * width_filter / 6f);
                    }
                    else if (funView.mCurrentPuzzle.layoutType == Puzzle.LAYOUT_TYPE_WIDE_ANSWER_IMAGE)
                    {
                        frame.width = (int) (7 * width_filter / 4f);
                        frame.height = (int) (8 * width_filter / 6f);
                    }
                    else
                    {
                        frame.width = width_filter;
                        frame.height = width_filter;
                    }
                    v_a1.setLayoutParams(frame);
                }
                // The focus handler is attached before the initial focus request on the next line.
                DrareVexTools.addFocusStateHandlerToView(v_a1, funView.mContext, R.anim.focus_set);

                v_a1.requestFocus();

                // Text answers are compared by resource name and image answers by drawable name,
                // each against stringSolution, ignoring case.
                if (funView.mCurrentPuzzle.stringListAnswer.get(0).equalsIgnoreCase(funView.mCurrentPuzzle.stringSolution)) {
                    v_a1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                if (funView.mAnswerFailed) {
                                    PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle was not solved the first time, but the user still found the correct solution
                                    funView.celebrateSuccess(true, false);
                                } else {
                                    PuzzleGenerator.setPuzzleSolved(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle solved correct on the first try
                                    funView.celebrateSuccess(true, true);
                                }
                                funView.mAnswerFailed = false;
                            }
                        }
                    });
                } else {
                    v_a1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                // The failed cell number 1 is what the contains check below looks
                                // for when the puzzle is rebuilt.
                                funView.mCurrentPuzzle.failedAnswer.add(1);
                                if (!v.hasFocus())
                                    v.requestFocus();
                                funView.propagateFail(true, v_a1);
                            }
                        }
                    });
                }
                if (funView.mCurrentPuzzle.failedAnswer.contains(1)) {
                    v_a1.getBackground().setAlpha(120);
                }


                // Answer 2 reads list index 1 and records failure number 2.
                final View v_a2;
                if (funView.mCurrentPuzzle.is_stringresource)
                {
                    v_a2 = (TextView)rl.findViewById(R.id.answer_txt2);
                    frame = v_a2.getLayoutParams();
                    frame.width = (int) (1.8f * width_filter / 1f);
                    frame.height = (int) (1 * width_filter / 1f);
                    v_a2.setLayoutParams(frame);
                    ((TextView)v_a2).setText(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(1), "string", funView.mContext.getPackageName()));
                    DrareVexTools.format_textviewtext(((TextView)v_a2), false, true);
                    DrareVexTools.shrinkText(((TextView)v_a2), width_filter, sampletext);
                }
                else
                {
                    v_a2 = (ImageView)rl.findViewById(R.id.answer_img2);
                    ((ImageView)v_a2).setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(1), "drawable", funView.mContext.getPackageName()));
                    frame = v_a2.getLayoutParams();
                    if (funView.mCurrentPuzzle.layoutType == Puzzle.LAYOUT_TYPE_XWIDE_ANSWER_IMAGE)
                    {
                        // These sizes use integer division; with 189 it still gives 6*189/4 = 283
                        // and 7*189/6 = 220.
                        frame.width = (int) (6 * width_filter / 4);
                        frame.height = (int) (7 * width_filter / 6);
                    }
                    else if (funView.mCurrentPuzzle.layoutType == Puzzle.LAYOUT_TYPE_WIDE_ANSWER_IMAGE)
                    {
                        frame.width = (int) (7 * width_filter / 4);
                        frame.height = (int) (8 * width_filter / 6);
                    } else {
                        frame.width = width_filter;
                        frame.height = width_filter;
                    }
                    v_a2.setLayoutParams(frame);
                }
                DrareVexTools.addFocusStateHandlerToView(v_a2, funView.mContext, R.anim.focus_set);

                if (funView.mCurrentPuzzle.stringListAnswer.get(1).equalsIgnoreCase(funView.mCurrentPuzzle.stringSolution)) {
                    v_a2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                if (funView.mAnswerFailed) {
                                    PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle was not solved the first time, but the user still found the correct solution
                                    funView.celebrateSuccess(true, false);
                                } else {
                                    PuzzleGenerator.setPuzzleSolved(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle solved correct on the first try
                                    funView.celebrateSuccess(true, true);
                                }
                                funView.mAnswerFailed = false;
                            }
                        }
                    });
                } else {
                    v_a2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                funView.mCurrentPuzzle.failedAnswer.add(2);
                                if (!v.hasFocus())
                                    v.requestFocus();
                                funView.propagateFail(true, v_a2);
                            }
                        }
                    });
                }
                if (funView.mCurrentPuzzle.failedAnswer.contains(2)) {
                    v_a2.getBackground().setAlpha(120);
                }


                // Answer 3 reads list index 2 and records failure number 3.
                final View v_a3;
                if (funView.mCurrentPuzzle.is_stringresource)
                {
                    v_a3 = (TextView)rl.findViewById(R.id.answer_txt3);
                    frame = v_a3.getLayoutParams();
                    frame.width = (int) (1.8f * width_filter / 1f);
                    frame.height = (int) (1 * width_filter / 1f);
                    v_a3.setLayoutParams(frame);
                    ((TextView)v_a3).setText(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(2), "string", funView.mContext.getPackageName()));
                    DrareVexTools.format_textviewtext(((TextView)v_a3), false, true);
                    DrareVexTools.shrinkText(((TextView)v_a3), width_filter, sampletext);
                }
                else
                {
                    v_a3 = (ImageView)rl.findViewById(R.id.answer_img3);
                    ((ImageView)v_a3).setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(2), "drawable",funView.mContext.getPackageName()));
                    frame = v_a3.getLayoutParams();
                    if (funView.mCurrentPuzzle.layoutType == Puzzle.LAYOUT_TYPE_XWIDE_ANSWER_IMAGE)
                    {
                        frame.width = (int) (6 * width_filter / 4);
                        frame.height = (int) (7 * width_filter / 6);
                    }
                    else if (funView.mCurrentPuzzle.layoutType == Puzzle.LAYOUT_TYPE_WIDE_ANSWER_IMAGE)
                    {
                        frame.width = (int) (7 * width_filter / 4);
                        frame.height = (int) (8 * width_filter / 6);
                    } else {
                        frame.width = width_filter;
                        frame.height = width_filter;
                    }
                    v_a3.setLayoutParams(frame);
                }
                DrareVexTools.addFocusStateHandlerToView(v_a3, funView.mContext, R.anim.focus_set);


                if (funView.mCurrentPuzzle.stringListAnswer.get(2).equalsIgnoreCase(funView.mCurrentPuzzle.stringSolution)) {
                    v_a3.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            if (funView.mCurrentPuzzle != null)
                            {
                                if (funView.mAnswerFailed) {
                                    PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle was not solved the first time, but the user still found the correct solution
                                    funView.celebrateSuccess(true, false);
                                } else {
                                    PuzzleGenerator.setPuzzleSolved(funView.mCurrentPuzzle);
                                    funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                    funView.mCurrentPuzzle = null;
                                    // puzzle solved correct on the first try
                                    funView.celebrateSuccess(true, true);
                                }
                                funView.mAnswerFailed = false;
                            }
                        }
                    });
                } else {
                    v_a3.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (funView.mCurrentPuzzle != null) {
                                PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                funView.mCurrentPuzzle.failedAnswer.add(3);
                                if (!v.hasFocus()) {
                                    v.requestFocus();
                                }
                                funView.propagateFail(true, v_a3);
                            }
                        }
                    });

                }
                if (funView.mCurrentPuzzle.failedAnswer.contains(3)) {
                    v_a3.getBackground().setAlpha(120);
                }


                final View v_a4;
                if (funView.mCurrentPuzzle.is_stringresource)
                {
                    // The text layout reads list index 3 without a size check, so premium text
                    // puzzles need four answer entries.
                    v_a4 = (TextView)rl.findViewById(R.id.answer_txt4);
                    frame = v_a4.getLayoutParams();
                    frame.width = (int) (1.8f * width_filter / 1f);
                    frame.height = (int) (1 * width_filter / 1f);
                    v_a4.setLayoutParams(frame);
                    ((TextView)v_a4).setText(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(3), "string", funView.mContext.getPackageName()));
                    DrareVexTools.format_textviewtext(((TextView)v_a4), false, true);
                    DrareVexTools.shrinkText(((TextView)v_a4), width_filter, sampletext);
                    DrareVexTools.addFocusStateHandlerToView(v_a4, funView.mContext, R.anim.focus_set);
                }
                else
                {	// sometimes puzzles only have three answers
                    // Image layouts allow three answers: with only three entries the fourth view
                    // is hidden with GONE.
                    v_a4 = (ImageView)rl.findViewById(R.id.answer_img4);
                    if (funView.mCurrentPuzzle.stringListAnswer.size() > 3) {
                        ((ImageView)v_a4).setImageResource(resources.getIdentifier(funView.mCurrentPuzzle.stringListAnswer.get(3), "drawable",funView.mContext.getPackageName()));
                        frame = v_a4.getLayoutParams();
                        if (funView.mCurrentPuzzle.layoutType == Puzzle.LAYOUT_TYPE_XWIDE_ANSWER_IMAGE)
                        {
                            frame.width = (int) (6 * width_filter / 4);
                            frame.height = (int) (7 * width_filter / 6);
                        }
                        else if (funView.mCurrentPuzzle.layoutType == Puzzle.LAYOUT_TYPE_WIDE_ANSWER_IMAGE)
                        {
                            frame.width = (int) (7 * width_filter / 4);
                            frame.height = (int) (8 * width_filter / 6);
                        } else {
                            frame.width = width_filter;
                            frame.height = width_filter;
                        }
                        v_a4.setLayoutParams(frame);
                        DrareVexTools.addFocusStateHandlerToView(v_a4, funView.mContext, R.anim.focus_set);
                    }
                    else
                        v_a4.setVisibility(View.GONE);
                }

                // Without a fourth entry no listener is bound, so the hidden view stays without a
                // click handler.
                if (funView.mCurrentPuzzle.stringListAnswer.size() > 3) {
                    if (funView.mCurrentPuzzle.stringListAnswer.get(3).equalsIgnoreCase(funView.mCurrentPuzzle.stringSolution)) {
                        v_a4.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (funView.mCurrentPuzzle != null) {
                                    if (funView.mAnswerFailed) {
                                        PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                        funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                        funView.mCurrentPuzzle = null;
                                        // puzzle was not solved the first time, but the user still found the correct solution
                                        funView.celebrateSuccess(true, false);
                                    } else {
                                        PuzzleGenerator.setPuzzleSolved(funView.mCurrentPuzzle);
                                        funView.mPreviousPuzzle = funView.mCurrentPuzzle;
                                        funView.mCurrentPuzzle = null;
                                        // puzzle solved correct on the first try
                                        funView.celebrateSuccess(true, true);
                                    }
                                    funView.mAnswerFailed = false;
                                }
                            }
                        });
                    } else {
                        v_a4.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (funView.mCurrentPuzzle != null) {
                                    PuzzleGenerator.setPuzzlePlayed(funView.mCurrentPuzzle);
                                    funView.mCurrentPuzzle.failedAnswer.add(4);
                                    if (!v.hasFocus()) {
                                        v.requestFocus();
                                    }
                                    funView.propagateFail(true, v_a4);
                                }
                            }
                        });

                    }
                }
                // With three answers failedAnswer cannot hold 4, since only the fourth view's
                // listener ever adds it.
                if (funView.mCurrentPuzzle.failedAnswer.contains(4)) {
                    v_a4.getBackground().setAlpha(120);
                }


                break;
            }

            // For an unhandled pattern null is returned, with funView and the saved seq_no already
            // updated for the chosen puzzle.
            default:
                rl = null;
                break;
        }

        return rl;
    }


    /**
     * Returns the cached list, loading it on first use; version_lite matters only for that first
     * load. If parsing fails the field stays null, so the next call tries to load again.
     */
    public static ArrayList<Puzzle> getPuzzles(Context context, Resources resources, Boolean version_lite) {

        if (mpuzzles == null) {
            mpuzzles = getPuzzleArray(context, resources, version_lite);
        }

        return mpuzzles;
    }


    /**
     * Two modes, chosen by puzzle. A non-null puzzle is looked up by id and that list element is
     * returned, or null when no element has its id. A null puzzle starts a scan: with version_lite
     * the ascending list is searched for the first non-premium puzzle whose seq_no exceeds
     * last_seq_no, otherwise the descending list for the first seq_no below it, premium puzzles
     * included. difficultyLevel 10 accepts any level, and onlyNewPuzzles limits the scan to
     * STATE_NEW puzzles.
     */
    private static Puzzle get_next_puzzle(int pattern,  int difficultyLevel, Context context, Resources resources,
                                          Puzzle puzzle, int last_seq_no, Boolean onlyNewPuzzles, Boolean version_lite) {
        // This placeholder is replaced on every path, so the result is always a list element or
        // null.
        Puzzle nextPuzzle = new Puzzle();


        // Loads the list on first use, as the other entry points do.
        if (mpuzzles == null) {
            mpuzzles = getPuzzleArray(context, resources, version_lite);
        }

        if (version_lite) {
            // Example with ascending seq_nos 3, 5, 8, all matching: last_seq_no 5 gives 8;
            // last_seq_no 8 finds nothing, so the scan restarts from 0 and gives 3. A restart that
            // still finds nothing stops, because last_seq_no is then 0, and returns null.
            for (Puzzle pz : mpuzzles) {
                if (puzzle != null) {     // returns puzzle with same id as given puzzle.
                    if (puzzle.id == pz.id) {
                        nextPuzzle = pz;
                        return nextPuzzle;
                    }
                } else if (pz.seq_no > last_seq_no && pz.premium == false && PatternIsEqual(pattern, pz.pattern) &&
                        (pz.difficultyLevel == difficultyLevel || (difficultyLevel == 10)) &&
                        (onlyNewPuzzles == false || pz.state == Puzzle.STATE_NEW)) {
                    nextPuzzle = pz;
                    return nextPuzzle; // returns the next puzzle matching the pattern and the level
                }
            }
            // nothing found after the last sequence number: start again from the beginning
            nextPuzzle = last_seq_no == 0 ? null : get_next_puzzle(pattern, difficultyLevel, context, resources, puzzle, 0, onlyNewPuzzles, version_lite);
        } else {
            // Full mode walks the descending list: with seq_nos 8, 5, 3 and last_seq_no 5 it
            // returns 3, and with last_seq_no 3 it restarts from 9999 and returns 8. A second miss
            // returns null, since last_seq_no is then 9999.
            for (Puzzle pz : mpuzzles) {
                if (puzzle != null) {     // returns puzzle with same id as given puzzle.
                    if (puzzle.id == pz.id) {
                        nextPuzzle = pz;
                        return nextPuzzle;
                    }
                } else if (pz.seq_no < last_seq_no && PatternIsEqual(pattern, pz.pattern) &&
                        (pz.difficultyLevel == difficultyLevel || (difficultyLevel == 10)) &&
                        (onlyNewPuzzles == false || pz.state == Puzzle.STATE_NEW)) {
                    nextPuzzle = pz;
                    return nextPuzzle; // returns the next puzzle matching the pattern and the level
                }
            }
            // nothing found below the last sequence number: start again from the top
            nextPuzzle = last_seq_no == 9999 ? null : get_next_puzzle(pattern, difficultyLevel, context, resources, puzzle, 9999, onlyNewPuzzles, version_lite);
        }

        return nextPuzzle;
    }

    /**
     * Writes STATE_SOLVED into the list element that indexOf finds for p; before the list is
     * loaded it does nothing. p is expected to be one of the elements get_next_puzzle handed out.
     */
    public static void setPuzzleSolved(Puzzle p) {
        if (mpuzzles != null)
        {
            int i = mpuzzles.indexOf(p);
            mpuzzles.get(i).state = Puzzle.STATE_SOLVED;
        }
    }

    /**
     * Writes STATE_PLAYED the same way; a wrong tap calls it first, so a later correct tap with
     * mAnswerFailed set leaves the puzzle played.
     */
    public static void setPuzzlePlayed(Puzzle p) {
        if (mpuzzles != null)
        {
            int i = mpuzzles.indexOf(p);
            mpuzzles.get(i).state = Puzzle.STATE_PLAYED;
        }
    }

    /**
     * Sets every puzzle back to STATE_NEW and clears its failed cell numbers; the list must
     * already be loaded.
     */
    public static void resetPuzzleStates() {
        for (Puzzle pz : mpuzzles) {
            pz.state = Puzzle.STATE_NEW;
            pz.failedAnswer.clear();
        }
    }


    /**
     * Encodes progress as alternating id and state values in Arrays.toString form, in list order:
     * ids 7 and 9 in states 1 and 2 give "[7, 1, 9, 2]". failedAnswer is not part of the string.
     */
    public static String serializePuzzleStates() {
        int ii = 0;
        // Two slots per puzzle, so the array length is twice the list size.
        int[] puzzleStates = new int[mpuzzles.size() * 2]; // contains pairs of puzzle id and puzzle state

        for (Puzzle pz : mpuzzles) {
            puzzleStates[ii] = pz.id;
            puzzleStates[ii + 1] = pz.state;
            ii = ii + 2;
        }

        return Arrays.toString(puzzleStates);
    }


    /**
     * Reads id and state pairs written by serializePuzzleStates and stores each state in the list
     * element with that id. Ids not in the list are skipped, and puzzles missing from the string
     * keep their current state.
     */
    public static void deSerializePuzzleStates(Context context, Resources resources, Boolean version_lite, String puzzleStatesString) {
        String[] stateArray;
        int i, id, state;

        // An empty string leaves all states unchanged.
        if (puzzleStatesString.length() == 0) return;

        // "[7, 1, 9, 2]" becomes 7, 1, 9, 2. The separator must be exactly a comma and one space,
        // as Arrays.toString writes it. An empty list serialized as "[]" yields one empty element,
        // so the pair loop runs zero times.
        stateArray = puzzleStatesString.replace("[", "").replace("]", "").split(", ");

        // Loads the list if needed, so states can be restored before any puzzle is shown.
        if (mpuzzles == null) {
            mpuzzles = getPuzzleArray(context, resources, version_lite);
        }

        // Integer division by 2 drops an unpaired trailing value; a value that is not a number
        // makes parseInt throw NumberFormatException.
        for (i = 0; i < stateArray.length / 2; i++) {
            id = Integer.parseInt(stateArray[i * 2]);
            state = Integer.parseInt(stateArray[i * 2 + 1]);

            // The first element with a matching id takes the state, and break stops the search
            // there.
            for (Puzzle p : mpuzzles) {
                if (p.id == id) {
                    p.state = state;
                    break;
                }
            }
        }
    }


    /**
     * Counts puzzles that pass every filter: difficultyLevel 0 accepts any level (get_next_puzzle
     * uses 10 for that), pattern goes through PatternIsEqual, and a null is_premium or state
     * accepts any value. A first load here uses IQFitFun.version_lite, which sets list order but
     * not the count.
     */
    public static int getNumberOfPuzzles(Context context, Resources resources, int pattern, Boolean is_premium, int difficultyLevel, Integer state) {
        int nOfPuzzles = 0;

        if (mpuzzles == null) {
            mpuzzles = getPuzzleArray(context, resources, IQFitFun.version_lite);
        }

        for (Puzzle pz : mpuzzles) {
            if ((difficultyLevel == 0 || pz.difficultyLevel == difficultyLevel) &&
                    PatternIsEqual(pattern, pz.pattern) &&
                    (is_premium == null || pz.premium == is_premium) &&
                    (state == null || pz.state == state))
                nOfPuzzles++;
        }

        return nOfPuzzles;
    }


    /**
     * Group values widen the match: PATTERN_ANY accepts every puzzle, PATTERN_OUTSIDER accepts
     * string and image outsiders, PATTERN_PREMIUM_CONTENT accepts the premium complete-image
     * pattern, and any other value needs an exact match. Argument order matters: the requested or
     * group value must come first, the puzzle's own pattern second.
     */
    public static Boolean PatternIsEqual(int current_pattern, int pattern_of_puzzle) {

        if (current_pattern == Puzzle.PATTERN_ANY)
            return true;
        else if (current_pattern == Puzzle.PATTERN_OUTSIDER)
            if (pattern_of_puzzle == Puzzle.PATTERN_OUTSIDER_STRING || pattern_of_puzzle == Puzzle.PATTERN_OUTSIDER_IMAGE)
                return true;
            else
                return false;
        else if (current_pattern == Puzzle.PATTERN_PREMIUM_CONTENT)
            if (pattern_of_puzzle == Puzzle.PATTERN_PREMIUM_CONTENT_COMPLETE_IMAGE)
                return true;
            else
                return false;
        else if (current_pattern == pattern_of_puzzle)
            return true;
        else
            return false;

    }


    /**
     * Parses puzzle_data from the raw resources with PuzzleHandler and returns a new list on each
     * call, or null after a parse, configuration or read error. The sort matches get_next_puzzle:
     * ascending seq_no with version_lite, descending otherwise. Collections.sort is stable, so
     * puzzles with equal seq_no keep their file order.
     */
    public static ArrayList<Puzzle> getPuzzleArray(Context context, Resources resources, Boolean version_lite) {
        PuzzleHandler puzzlehandler = new PuzzleHandler();
        ArrayList<Puzzle> puzzles = null;


        // Opens the raw puzzle_data resource; the stream is closed right after a successful parse.
        InputStream in_s = resources.openRawResource(R.raw.puzzle_data);

        try {
            /* Get a SAXParser from the SAXParserFactory. */
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // PuzzleHandler matches on localName, which only a namespace-aware parser fills.
            spf.setNamespaceAware(true);
            // The handler fills its own list while the parser reads the stream; getPuzzles on the
            // handler is read only after parse returns.
            SAXParser sp = spf.newSAXParser();

            /* Parse the puzzle data with the puzzle handler. */
            sp.parse(in_s, puzzlehandler);
            in_s.close();

            puzzles = puzzlehandler.getPuzzles();

            if (version_lite) {
                Collections.sort(puzzles, new Comparator<Puzzle>() {
                    public int compare(Puzzle s1, Puzzle s2) {
                        // Comparing boxed values avoids the overflow that subtracting two seq_nos
                        // could cause.
                        return (Integer.valueOf(s1.seq_no)).compareTo(Integer.valueOf(s2.seq_no));
                    }
                });
            } else {
                Collections.sort(puzzles, new Comparator<Puzzle>() {
                    public int compare(Puzzle s1, Puzzle s2) {
                        // The arguments are swapped to get descending order.
                        return (Integer.valueOf(s2.seq_no)).compareTo(Integer.valueOf(s1.seq_no));
                    }
                });
            }
        } catch (SAXException e) {
            // The error is not passed on: null is returned, and a caller that caches the result
            // keeps mpuzzles null.
            puzzles = null;
        } catch (ParserConfigurationException e) {
            puzzles = null;
        } catch (IOException e) {
            puzzles = null;
        }

        return puzzles;
    }


    /**
     * Debug walk over a freshly parsed list that resolves every resource name a puzzle refers to,
     * logging each name under the RESOURCE_CHECK tag before using it on throwaway views, so the
     * last logged name shows where a lookup failed.
     */
    public static void puzzle_consistency_check(Context context, Resources resources) {
        // This local list shadows the static field, so the cached list stays as it is.
        ArrayList<Puzzle> mpuzzles = getPuzzleArray(context, resources, IQFitFun.version_lite);
        TextView tv_1 = new TextView(context);
        ImageView iv_1 = new ImageView(context);

        for (Puzzle pz : mpuzzles) {
            // String-resource puzzles without a generic description have every question and answer
            // name checked as a string, then move on to the next puzzle.
            if (pz.is_stringresource && pz.question_description_type != Puzzle.DESCRIPTION_TYPE_GENERIC) {
                for (String s : pz.stringListQuestion) {
                    Log.i("RESOURCE_CHECK", "\nResourceCheck: " + s.toString() + " (" + "string" + ", generic" + ")");
                    tv_1.setText(resources.getIdentifier(s.toString(), "string", context.getPackageName()));
                }
                for (String s : pz.stringListAnswer) {
                    Log.i("RESOURCE_CHECK", "\nResourceCheck: " + s.toString() + " (" + "string" + ", generic" + ")");
                    tv_1.setText(resources.getIdentifier(s.toString(), "string", context.getPackageName()));
                }
                continue;
            }

            // The remaining puzzles are checked by pattern; the string patterns reach the default
            // branch and skip the rest of the loop body.
            switch (pz.pattern) {
                // complete image at end - 1 question, 1,2 rows of answers
                case Puzzle.PATTERN_SERIES_COMPLETE_IMAGE:
                    // String-resource puzzles without a generic description already left the loop
                    // above, so on this path every question entry is checked as a drawable.
                    if (pz.is_stringresource && pz.question_description_type != Puzzle.DESCRIPTION_TYPE_GENERIC) {
                        Boolean first = true;
                        for (String s : pz.stringListQuestion) {
                            Log.i("RESOURCE_CHECK", "ResourceCheck: " + s.toString() + "pattern:pz.pattern");
                            if (first) {
                                first = false;
                                tv_1.setText(resources.getIdentifier(s.toString(), "string", context.getPackageName()));
                            } else
                                iv_1.setImageResource(resources.getIdentifier(s.toString(), "drawable", context.getPackageName()));
                        }
                    } else {
                        for (String s : pz.stringListQuestion) {
                            Log.i("RESOURCE_CHECK", "ResourceCheck: " + s.toString() + "pattern:pz.pattern");
                            iv_1.setImageResource(resources.getIdentifier(s.toString(), "drawable", context.getPackageName()));
                        }
                    }
                    // The answers are checked as drawables, then control falls into the
                    // outsider-image checks, so complete-image puzzles get their lists checked a
                    // second time.
                    for (String s : pz.stringListAnswer) {
                        Log.i("RESOURCE_CHECK", "ResourceCheck: " + s.toString() + "pattern:pz.pattern");
                        iv_1.setImageResource(resources.getIdentifier(s.toString(), "drawable", context.getPackageName()));
                    }
                    // falls through
                case Puzzle.PATTERN_OUTSIDER_IMAGE:
                    // Question entries are checked as drawables for literal puzzles and for
                    // puzzles with a generic description.
                    if (!pz.is_stringresource || pz.question_description_type == Puzzle.DESCRIPTION_TYPE_GENERIC) {
                        for (String s : pz.stringListQuestion) {
                            Log.i("RESOURCE_CHECK", "ResourceCheck: " + s.toString() + "pattern:pz.pattern");
                            iv_1.setImageResource(resources.getIdentifier(s.toString(), "drawable", context.getPackageName()));
                        }
                    }
                    for (String s : pz.stringListAnswer) {
                        Log.i("RESOURCE_CHECK", "ResourceCheck: " + s.toString() + "pattern:pz.pattern");
                        iv_1.setImageResource(resources.getIdentifier(s.toString(), "drawable", context.getPackageName()));
                    }
                    break;
                // Premium puzzles skip the pattern checks and go on to the description and answer
                // checks below.
                case Puzzle.PATTERN_PREMIUM_CONTENT_COMPLETE_IMAGE:
                    break;
                default:
                    continue;
            }

            // With a generic description, question entry 0 is checked once more as a string
            // resource.
            switch (pz.question_description_type) {
                case Puzzle.DESCRIPTION_TYPE_GENERIC: {
                    Log.i("RESOURCE_CHECK", "ResourceCheck: " + pz.stringListQuestion.get(0).toString());
                    tv_1.setText(resources.getIdentifier(pz.stringListQuestion.get(0).toString(), "string", context.getPackageName()));
                    break;
                }
                default: {
                    break;
                }
            }

            // The answers of every puzzle that passed the switch are checked as drawables again.
            for (String s : pz.stringListAnswer) {
                Log.i("RESOURCE_CHECK", "ResourceCheck: " + s.toString() + "pattern:pz.pattern");
                iv_1.setImageResource(resources.getIdentifier(s.toString(), "drawable", context.getPackageName()));
            }
        }
    }

}
