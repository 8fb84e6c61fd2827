/*
 * Holds one keyword and its success count, as built by KeywordSuccessHandler from XML.
 */
package com.drarevex.iq_fitfun;

public class KeywordSuccess {

	public String keyword;
	public int successCounter;
	
	KeywordSuccess(String keyword, int successCounter) {
		this.keyword = keyword;
		this.successCounter = successCounter;
	}
}
