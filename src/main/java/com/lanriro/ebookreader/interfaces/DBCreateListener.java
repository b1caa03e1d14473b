/*
 * Two callbacks for a listener: one when loading starts, one when it finishes.
 */
package com.lanriro.ebookreader.interfaces;

public interface DBCreateListener {
	public void startLoading();
	
	public void finishLoading();
}
