/*
 * Declares the lifecycle, menu and GUI callbacks that an implementing screen must provide, so all
 * screens share one set of entry points. The lifecycle and menu signatures match those of
 * Activity, so an Activity subclass meets them with its own overrides. The remaining hooks are
 * screen-specific, and the interface fixes no order for calling them.
 */
package com.lanriro.ebookreader.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public interface ActivityTemplate {
	public void onCreate(Bundle savedInstanceState);
	public void onStart();
	public void onPause();
	public void onResume();
	public void onRestart();
	public void onConfigurationChanged(Configuration newConfig);
	
	/**
	 * Same signature as Activity.onActivityResult, so an implementing Activity meets it with that
	 * override.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	/**
	 * Provide an option menu for this application. The menu appears after user
	 * presses the "MENU" button in the phone or emulator.
	 *
	 * @see Activity#onCreateOptionsMenu(Menu)
	 */
    public boolean onCreateOptionsMenu(Menu menu) ;
	/**
	 * This function is to respond to the event when user selects an option from
	 * the option menu.
	 *
	 * @see Activity#onOptionsItemSelected(MenuItem)
	 */
    public boolean onOptionsItemSelected(MenuItem item);
	/**
	 * Initialises the option menu for this application. The function is called
	 * each time the option menu is presented to the screen.
	 *
	 * @see Activity#onPrepareOptionsMenu(Menu)
	 */
    public boolean onPrepareOptionsMenu(Menu menu);
    
	public void onDestroy();
	
	/**
	 * Initiates the GUI view.
	 */
	public void initGUI();
	/**
	 * Sets the size of the text view.
	 */
	public void setTextViewSize();
	/**
	 * Refreshes the GUI view.
	 */
	public void refreshGUI();

	/**
	 * Displays the subscription dialog to the application user.
	 */
	public void askForFirstSubscription();
	/**
	 * Has no documented call order relative to onDestroy; implementors decide when it runs.
	 */
	public void deReferenceResources();
}
