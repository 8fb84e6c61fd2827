/*
 * SAX handler that turns a puzzle XML document into a list of Puzzle objects. startElement clears
 * the text buffer and, on a puzzle element, creates the current Puzzle from its attributes.
 * endElement appends buffered text to that puzzle's question or answer list and adds the puzzle to
 * the result when it closes. Matching uses localName, which a non-namespace-aware SAX parser may
 * leave empty, and question or answer elements must sit inside a puzzle because they write to the
 * shared pz field. getPuzzles is meant to be read after parsing finishes.
 */
package com.drarevex.iq_fitfun;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class PuzzleHandler extends DefaultHandler {
	// == PRIVATE FIELDS ==
    private StringBuilder builder;
	
	// === PUBLIC METHODS ===
    public ArrayList<Puzzle> getPuzzles(){
        // Returns the live list, which is created once and never cleared, so reusing one handler
        // for several parses accumulates puzzles.
        return this.ArrayListPuzzle;
    }
	
	// === DEFAULTHANDLER METHODS ===
    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        builder=new StringBuilder();
    }
    
    // Complete content of < > element is passed as character array
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        // SAX may deliver one element's text in several chunks, hence appending instead of
        // assigning.
        builder.append(ch, start, length);
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException { 
    	
    	// Clearing here keeps text that came before a child's start tag out of that child's
    	// content.
    	builder.setLength(0); 
    	
		if(localName.equalsIgnoreCase("puzzle")) {
            // Initialize new Puzzle object and set attributes (missing optional ones keep default values)
			pz = new Puzzle();
    		
            // id, seq_no, pattern and difficulty are required: a missing attribute gives index -1,
            // getValue returns null and parseInt throws NumberFormatException.
            pz.id = Integer.parseInt(attributes.getValue(attributes.getIndex("id")));
            pz.seq_no = Integer.parseInt(attributes.getValue(attributes.getIndex("seq_no")));
            pz.pattern = Integer.parseInt(attributes.getValue(attributes.getIndex("pattern")));
            if (attributes.getValue(attributes.getIndex("layout_type")) != null)
            	pz.layoutType = Integer.parseInt(attributes.getValue(attributes.getIndex("layout_type")));
            // parseBoolean returns false for a missing attribute, so premium and is_stringresource
            // default to false.
            pz.premium = Boolean.parseBoolean(attributes.getValue(attributes.getIndex("premium")));
            pz.difficultyLevel = Integer.parseInt(attributes.getValue(attributes.getIndex("difficulty")));
            pz.is_stringresource = Boolean.parseBoolean(attributes.getValue(attributes.getIndex("is_stringresource")));
            if (attributes.getValue(attributes.getIndex("question_description_type")) != null)
            	pz.question_description_type = Integer.parseInt(attributes.getValue(attributes.getIndex("question_description_type")));
            if (attributes.getValue(attributes.getIndex("width_height_factor")) != null)
            	pz.width_height_factor = Integer.parseInt(attributes.getValue(attributes.getIndex("width_height_factor")));

            // solution may be absent, leaving stringSolution null.
            pz.stringSolution = attributes.getValue(attributes.getIndex("solution"));

            // If question attribute is set => add first question right away
            if (attributes.getValue(attributes.getIndex("question")) != null && attributes.getValue(attributes.getIndex("question")).length() > 0)
    	    	pz.stringListQuestion.add(attributes.getValue(attributes.getIndex("question")));
		}

		// "question" and "answer" are child nodes handled in endElement
	}
    
    @Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
    	if (localName.equalsIgnoreCase("question")) {
    		pz.stringListQuestion.add(builder.toString());
    	}
    	else if (localName.equalsIgnoreCase("answer")) {
    		pz.stringListAnswer.add(builder.toString());
    	}
    	else if(localName.equalsIgnoreCase("puzzle")) {
    	    // A puzzle joins the result only when its end tag is reached, so a truncated document
    	    // drops the last puzzle.
    	    this.ArrayListPuzzle.add(pz);
    	}
    	
    	// Clearing again means whitespace after a child's end tag does not leak into the next
    	// element's text.
    	builder.setLength(0);
	}

	// === FIELDS ===
    private ArrayList<Puzzle> ArrayListPuzzle=new ArrayList<Puzzle>();
    /**
     * Holds the puzzle currently being built; it keeps pointing at the last puzzle after parsing
     * ends.
     */
    Puzzle pz=null;
}
