/*
 * Cuts a string into the pieces between literal occurrences of a delimiter, scanning forward with
 * indexOf from just past each match and then trimming empty pieces off the end.
 */
package org.valvator.thrill;

import java.util.ArrayList;

/**
 * Splits a string on a literal delimiter (no regular expression), e.g. "2026-12-15 18:05" on " "
 * gives {"2026-12-15", "18:05"}.
 */
public class datapart {

	/**
	 * Returns the pieces between occurrences of delimiter. Empty pieces in the middle are kept,
	 * trailing empty pieces are dropped (as String.split does).
	 */
	public String[] split(String text, String delimiter) {
		ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		int found;
		while ((found = text.indexOf(delimiter, start)) != -1) {
			parts.add(text.substring(start, found));
			start = found + delimiter.length();
		}
		parts.add(text.substring(start));

		int size = parts.size();
		// Empty text first collects one empty piece and so returns an empty array; "a,,b," on ","
		// collects a, "", b, "" and keeps the first three.
		while (size > 0 && parts.get(size - 1).length() == 0)
			size--;
		return parts.subList(0, size).toArray(new String[size]);
	}
}
