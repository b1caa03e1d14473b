/*
 * Progress callback: set a maximum phrase count, then step a count by one.
 */
package com.lanriro.ebookreader.checktools;

public interface XMLLoaderListener {
	public void setMaxPhrases(int phrases);
	public void incrementPhrasesNumberByOne();
}
