/*
 * Collects a KeywordSuccess for each keywordsuccess element met during a SAX parse, matching the
 * name case-insensitively and reading its keyword and successcounter attributes. All other
 * elements are ignored.
 */
package com.drarevex.iq_fitfun;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class KeywordSuccessHandler extends DefaultHandler {

	private ArrayList<KeywordSuccess> ArrayListKeywordSuccess = new ArrayList<KeywordSuccess>();
	KeywordSuccess ks = null;
	
	@Override
	public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException {
		
		// Matches on localName; LevelHelper makes its parser namespace-aware so that it is filled.
		if (localName.equalsIgnoreCase("keywordsuccess")) {
			// A missing or non-numeric successcounter makes parseInt throw NumberFormatException,
			// which propagates out of the parse.
			ks = new KeywordSuccess(attributes.getValue(attributes.getIndex("keyword")), 
                    Integer.parseInt(attributes.getValue(attributes.getIndex("successcounter"))));
            this.ArrayListKeywordSuccess.add(ks);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		//Nothing to do here...
	}
	
	//getter method
    public ArrayList<KeywordSuccess> getKeywordSuccess() {
            // Returns the handler's own list rather than a copy.
            return this.ArrayListKeywordSuccess;
    }
}
