/*
 * Stores a per-keyword success counter as XML in a private app file and builds the rows of a
 * level-category list. updateKeywordSuccess turns a tile count into points. It then reads the
 * whole stored list through getKeywordSuccessArray, which SAX-parses the file with
 * KeywordSuccessHandler. It adds or increments the matching entry and rewrites the entire file
 * through saveKeywordSuccess. Reads and writes meet only in the file named by
 * FILE_KEYWORD_SUCCESS, and every update replaces its complete contents. fillLevelView configures
 * one row view and appends it to the container.
 */
package com.drarevex.iq_fitfun;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class LevelHelper {
	/**
	 * Name of the app-private file opened by both saveKeywordSuccess and getKeywordSuccessArray;
	 * changing it means counters saved under the old name are no longer read.
	 */
	public static String FILE_KEYWORD_SUCCESS = "KEYWORD_SUCCESS";
	
	public static void saveKeywordSuccess(Context context, Resources r, ArrayList<KeywordSuccess> arrayListKeywordSuccess)
	{
	// Write keyword success list to file
		FileOutputStream fos;
		try {
			// MODE_PRIVATE truncates any existing file, so the list passed in becomes the complete
			// stored data, not an addition to it.
			fos = context.openFileOutput(FILE_KEYWORD_SUCCESS, Context.MODE_PRIVATE);
			XmlSerializer serializer = Xml.newSerializer();
			try {
				// create the top-level element
				serializer.setOutput(fos, "UTF-8");
				// Declares the XML as UTF-8 and standalone; the document root is the single
				// successdata element.
				serializer.startDocument(null, Boolean.valueOf(true));
				serializer.startTag(null, "successdata");
				
				// One element per keyword
				if (arrayListKeywordSuccess != null)
				{
					// A null list is skipped, so the file then holds only an empty successdata
					// element.
					for (KeywordSuccess ks : arrayListKeywordSuccess)
					{
						serializer.startTag(null, "keywordsuccess");
						serializer.attribute(null, "keyword", ks.keyword);
						serializer.attribute(null, "successcounter", String.valueOf(ks.successCounter));
						serializer.endTag(null, "keywordsuccess");
					}
				}
				serializer.endTag(null, "successdata");
				serializer.endDocument();
				serializer.flush();
				fos.close();
	        } catch (IllegalArgumentException e) {
	        } catch (IllegalStateException e) {
	        } catch (IOException e) {
	        }
		} catch (FileNotFoundException e) {
		}
	}
	
	
	/**
	 * Points depend on how many tiles were left unopened; the last opened tile is not counted as
	 * discarded. Example: 12 tiles, 3 opened gives 2 discarded and 10 left, so 3 points. 12 tiles,
	 * 9 opened gives 8 discarded and 4 left, so 1 point. 12 tiles, 11 opened leaves 2, so it
	 * returns 0 and the file is not touched.
	 */
	public static Integer updateKeywordSuccess(Context context, Resources r, String mode, String keyword, int tiles_opened, int tiles_total)
	{
		Boolean keywordfound = false;
		ArrayList<KeywordSuccess> arrayListKeywordSuccess = null;
		
		int tiles_discarded = tiles_opened - 1;
		int tiles_left = tiles_total - tiles_discarded;
		
		// Too few tiles left => no success points
		if (tiles_left <= 2)
			return 0;
		
		int successCount;
		// Tiers are checked in order: 3 or 4 tiles left scores 1 even if few were discarded; with
		// more than 4 left, at most 2 discarded scores 3, otherwise 2.
		if (tiles_left <= 4)
			successCount = 1;
		else if (tiles_discarded <= 2)
			successCount = 3;
		else
			successCount = 2;

		arrayListKeywordSuccess = getKeywordSuccessArray(context, r);
		
		if (arrayListKeywordSuccess != null)
		{
			for (KeywordSuccess ks : arrayListKeywordSuccess)
			{
				// Matching ignores case and stops at the first hit, so only one entry is
				// incremented even if several differ only in case.
				if(ks.keyword.equalsIgnoreCase(keyword))
				{
					keywordfound = true;
					ks.successCounter += successCount;
					break;
				}
			}
		}
		else
			// NEW ArrayList will also be defined in case no previous STATISTICS are available
			arrayListKeywordSuccess = new ArrayList<KeywordSuccess>();
		
		// A new keyword is stored with the caller's spelling and the points just earned as its
		// starting counter.
		if (!keywordfound)
			arrayListKeywordSuccess.add(new KeywordSuccess(keyword, successCount));

		// The full list is written back, so an update costs a complete read and rewrite of the
		// file.
		saveKeywordSuccess(context, r, arrayListKeywordSuccess);		
		return successCount;
	}

	/**
	 * Returns 0 both when the keyword has no entry and when reading the file failed and yielded
	 * null.
	 */
	public static int getKeywordSuccess(String keyword, Context context, Resources r)
	{
		int sValue = 0;
		ArrayList<KeywordSuccess> arrayListKeywordSuccess = getKeywordSuccessArray(context, r);
		
		if (arrayListKeywordSuccess != null)
		{
			for (KeywordSuccess ks : arrayListKeywordSuccess)
			{
				if(ks.keyword.equalsIgnoreCase(keyword))
				{
					sValue = ks.successCounter;
					break;
				}
			}
		}
		return sValue;
	}
	
	/**
	 * On a missing file it returns the handler's list without parsing anything. On a parser,
	 * configuration or I/O error it falls through to return null, which updateKeywordSuccess
	 * replaces with a new list.
	 */
	public static ArrayList<KeywordSuccess> getKeywordSuccessArray(Context context, Resources r)
	{
		// Create sax Handler which parses the keyword / success file
		KeywordSuccessHandler ksh = new KeywordSuccessHandler();
		
		try {
			InputStream inputStream = context.openFileInput(FILE_KEYWORD_SUCCESS);
			try {
        		SAXParserFactory factory = SAXParserFactory.newInstance();
        		// KeywordSuccessHandler matches on localName, which only a namespace-aware parser fills.
        		factory.setNamespaceAware(true);
        		SAXParser parser = factory.newSAXParser();
        		parser.parse(inputStream, ksh);
        		inputStream.close();
        		return ksh.getKeywordSuccess();
            } catch (SAXException e) {
			} catch (ParserConfigurationException e) {
			} catch (IOException e) {
			}
        } catch (FileNotFoundException e) {
        	// File does not exist => return the handler's (unparsed) default list
			return ksh.getKeywordSuccess();
		}							
		return null;
	}

	/**
	 * Writes a file with an empty root rather than deleting it, so later reads parse an empty
	 * successdata element instead of taking the file-not-found path.
	 */
	public static void ResetToDefaults(Context context, Resources r)
	{
		// Overwrite the file with empty success data
		saveKeywordSuccess(context, r, null);
	}

	public static void updateLevelView(LinearLayout ll_detail, Context context, Resources r)
	{
		View child = null;
		TextView tvcat = null;
		ArrayList<String> kw = new ArrayList<String>();

	    // loop through each level category view
	    for (int i =0; i <= 14; i++)
	    {
	    	// Visits child indexes 0 to 14; getChildAt returns null past the last child, so a
	    	// container with fewer rows is tolerated.
	    	child = ll_detail.getChildAt(i);
	    	if (child != null)
	    	{
	    		tvcat = (TextView) child.findViewById(R.id.level_category);
	    		if (tvcat != null)
	    		{
	    			kw.clear();
	    		}
	    	}
	    }
	}
	
	public static void fillLevelView(int level_cat_cnt, String cat, LinearLayout ll_detail, int iv_height, View lv, int cat_image_resource, Boolean level_ok, Context context, Resources r)
	{
		lv.setBackgroundColor(Color.TRANSPARENT);
		LinearLayout ll_inner = (LinearLayout) lv.findViewById(R.id.level_inner);
		ll_inner.setBackgroundResource(R.drawable.level_item_background);

		TextView tv_category = (TextView) lv.findViewById(R.id.level_category);
		tv_category.setText(" " + cat + " ");
		
		// The category counter is kept as the row's tag (boxed Integer) so code holding the
		// TextView can tell which category it belongs to.
		tv_category.setTag(level_cat_cnt);
		
		DrareVexTools.format_textviewtext(tv_category, false, true);

		ImageView iv_levelImage = (ImageView) lv.findViewById(R.id.level_image);
		iv_levelImage.setImageResource(cat_image_resource);
		
		ViewGroup.LayoutParams frame = iv_levelImage.getLayoutParams();
        frame.height = iv_height;
        // Width is two thirds of the height with integer division: a height of 150 gives 100 and a
        // height of 100 gives 66.
        frame.width = (frame.height * 2) / 3;
        iv_levelImage.setLayoutParams(frame);
        
        // Rows are appended at the end, so they appear in the order fillLevelView is called.
        ll_detail.addView(lv);
	}
	
	// Check whether levels are completed
	public static Boolean checkLevelOk(int level_cat_success_cnt, ArrayList<String> level_category)
	{
		//percentage >= 75%
		if (level_cat_success_cnt >= (level_category.size() * 0.75))
	    	return true;
	    else
	    	return false;
	}
}
