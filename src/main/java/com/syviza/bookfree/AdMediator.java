/*
 * Masks listed words in a string by replacing each occurrence with a run of asterisks of the same
 * length. The word list is a public static field, so every caller shares the same list.
 */
package com.syviza.bookfree;

import java.util.Arrays;
import java.util.List;

public class AdMediator {
	public static final int INTERVAL = (30*60);
	public static final String REPLACEMENT = "*";
	public static List<String> censoredWords = Arrays.asList("fuck", "shit", "ass", "sex", "xxx", "porn", "anal", "erotic", "dick", "cock", "penis", "lust", "playboy", "penthouse");

	// Replaces every censored word in the text with REPLACEMENT, once per character
	public static String doCensor(String strTitle) {
		String strNew = "";
		int intLength = 0;

		for (String strWord : censoredWords) {
			// Matching is case-sensitive and by substring, so "Sex" is kept while "class" becomes
			// "cl***". The words go to replaceAll as regexes, and plain letters match themselves.
			if (strTitle.contains(strWord)) {
				intLength = strWord.length();
				strNew = "";
				for(int i=0; i<intLength; i++){
					strNew = strNew + REPLACEMENT;
				}
				strTitle = strTitle.replaceAll(strWord, strNew);
			}
		}

		return strTitle;
	}
}
