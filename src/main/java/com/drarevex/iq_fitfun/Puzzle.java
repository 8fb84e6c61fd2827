/*
 * Plain data holder for one puzzle, filled field by field by PuzzleHandler from the attributes and
 * child elements of a puzzle XML element. The int constants name the values the XML uses for
 * difficulty, description type, pattern, layout and play state.
 */
package com.drarevex.iq_fitfun;

import android.graphics.Bitmap;

import java.util.ArrayList;

//=== Puzzle data as read from the XML file ===
public class Puzzle {
	/**
	 * Values read from the difficulty attribute into difficultyLevel.
	 */
	public static final int DIFFICULTY_EASY = 1;
	public static final int DIFFICULTY_STANDARD = 2;
	public static final int DIFFICULTY_HARD = 3;

	/**
	 * Values for question_description_type; the handler leaves that field at 0, which matches none
	 * of these, when the attribute is absent.
	 */
	public static final int DESCRIPTION_TYPE_COMPLETE_USEFULLY = 10;
	public static final int DESCRIPTION_TYPE_ANALOGY = 20;
	public static final int DESCRIPTION_TYPE_GENERIC = 30;
	
	// PATTERN TYPE CONSTANTS
	static final int PATTERN_SERIES_COMPLETE_STRING = 10;
	static final int PATTERN_SERIES_COMPLETE_IMAGE = 20;
	static final int PATTERN_OUTSIDER = 25;
	static final int PATTERN_OUTSIDER_STRING = 30;
	static final int PATTERN_OUTSIDER_IMAGE = 40;
	static final int PATTERN_PREMIUM_CONTENT = 45;
	static final int PATTERN_PREMIUM_CONTENT_COMPLETE_IMAGE = 50;
	static final int PATTERN_SERIES_LIST_COMPLETE_IMAGE = 60;
	static final int PATTERN_SERIES_2D_COMPLETE_STRING = 70;
	static final int PATTERN_EXCLUDE_ITEM_MATCH_STRING = 80;
	static final int PATTERN_EXCLUDE_ITEM_NONMATCH_STRING = 90;
	static final int PATTERN_ADD_STRING_SEMANTIC = 100;
	static final int PATTERN_ADD_STRING_END_START = 110;
	/**
	 * Declaration order does not follow numeric order (130 comes before 120); code must compare by
	 * value.
	 */
	static final int PATTERN_A_TO_B_LIKE_C_TO_X = 130;
	static final int PATTERN_WORD_COMPLETE = 120;
	
	/**
	 * Lies outside the 10 to 130 range the other pattern values use, so it cannot collide with a
	 * real pattern number.
	 */
	static final int PATTERN_ANY = 9999;

	// LAYOUT TYPE CONSTANTS
	static final int LAYOUT_TYPE_LONG_ANSWER_STRING = 10;
	static final int LAYOUT_TYPE_WIDE_ANSWER_IMAGE = 20;
	static final int LAYOUT_TYPE_XWIDE_ANSWER_IMAGE = 21;
	static final int LAYOUT_TYPE_IMAGE_8q_4a = 30;
	static final int LAYOUT_TYPE_IMAGE_6q_4a = 40;
	static final int LAYOUT_TYPE_IMAGE_4q_3a = 50;
	
	// PUZZEL_STATE CONSTANTS
	public static final int STATE_NEW = 0;
	public static final int STATE_PLAYED = 1;
	public static final int STATE_SOLVED = 2;
	
	/**
	 * Package-private, so only classes in this package such as PuzzleHandler create puzzles.
	 */
	Puzzle() {
		super();
	}

	
	Boolean premium = false;
	int difficultyLevel;
	int layoutType;
	/**
	 * Every puzzle starts as STATE_NEW; nothing in the parser changes it.
	 */
	int state = STATE_NEW;
	
	// For text based resources used in xml files
	String stringSolution;
	/**
	 * The string lists start empty so the handler can add to them without null checks, whereas the
	 * image lists stay null until assigned.
	 */
	ArrayList<String> stringListQuestion = new ArrayList<String>();
	ArrayList<String> stringListAnswer = new ArrayList<String>();
	ArrayList<Bitmap> imageListQuestion;
	Bitmap imageSolution;
	ArrayList<Bitmap> imageListAnswer;

	ArrayList<Integer> failedAnswer = new ArrayList<Integer>();
	int id;
	int question_description_type; // see DESCRIPTION_TYPE_* constants
	int pattern;	
	int seq_no;
	/**
	 * Stays 0 when the XML omits width_height_factor.
	 */
	int width_height_factor;
	Boolean is_stringresource = false;
}
