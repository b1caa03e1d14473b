/*
 * Static helpers that build an activity's options menu and act on its selections. Each
 * addMenuItems_ method adds one item whose id and order are the same number, with its label taken
 * from the activity's string resources. onOptionsItemSelected later switches on that id to open a
 * screen, show a dialog, launch a link or start a search. updateLocale applies the stored app
 * locale to the process default and to the activity's resources, so strings fetched afterwards
 * follow the chosen language.
 */
package com.lanriro.ebookreader.menu;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import com.lanriro.ebookreader.R;
import com.lanriro.ebookreader.about.AboutActivity;
import com.lanriro.ebookreader.androidmarket.MarketManager;
import com.lanriro.ebookreader.preference.EBookReaderPreferenceActivity;
import com.lanriro.ebookreader.preference.EBookReaderPreferences;
import com.lanriro.ebookreader.recommend.Recommend;
import com.lanriro.ebookreader.subscribe.SubscribeToUpdates;

import java.util.Locale;

public class MenuOperator {
	
	// Debug
	private static final String TAG = "UIUtility"; 
	
	// Menu Items
	private static final int MENU_ITEM_ABOUT = 1;	
	private static final int MENU_ITEM_SUBSCRIBE = 2;
	private static final int MENU_ITEM_PREFERENCES = 3;
	private static final int MENU_ITEM_RECOMMEND = 4;
	private static final int MENU_ITEM_GET_NEW_BOOKS = 5;
	private static final int MENU_ITEM_SEARCH = 6;
	/**
	 * Ids 7 to 12 are public and have no case in onOptionsItemSelected, so selecting one of them
	 * there falls to the default branch.
	 */
	public static final int MENU_ITEM_BRIGHTNESS = 7;
	public static final int MENU_ITEM_TIMER = 8;
	public static final int MENU_ITEM_PAGETOP = 9;
	public static final int MENU_ITEM_PAGEBOTTOM = 10;
	public static final int MENU_ITEM_ADDBOOKMARK = 11;
	public static final int MENU_ITEM_GOTOBOOKMARK = 12;
	
	public static boolean onOptionsItemSelected(MenuItem item, Activity parent){
		
	   	Uri uri;
		Intent it;
		
		// Every id, handled or not, leads to a return of true, so the caller always sees the
		// selection as consumed.
		switch (item.getItemId()) {
		case MENU_ITEM_ABOUT:
			parent.startActivity(new Intent(
					parent.getApplicationContext(),
					AboutActivity.class
					));
			break;
		case MENU_ITEM_SUBSCRIBE:
			 SubscribeToUpdates.showDialog(parent);
			 break;
		case MENU_ITEM_PREFERENCES:
			parent.startActivity(new Intent(parent, EBookReaderPreferenceActivity.class));
			break;
		case MENU_ITEM_RECOMMEND:
			Recommend.showDialog(parent);
			break;
		case MENU_ITEM_GET_NEW_BOOKS:
			// The market link string becomes a URI inside an ACTION_VIEW intent, so whichever app
			// handles that URI opens it.
			uri = Uri.parse(MarketManager.getEBookLink(parent));
        	it = new Intent(Intent.ACTION_VIEW, uri);
        	parent.startActivity(it);
        	break;
		case MENU_ITEM_SEARCH:
        	parent.onSearchRequested();
        	break;
		default:
			break;
		}
		return true;
	}
	public static boolean addMenuItems_SubMenu(Menu menu, Activity parent){
		// Submenu items take orders 1, 2 and 4, because order 3 belongs to the settings item that
		// addMenuItems_Preference adds straight to the top-level menu.
		Menu mnu_More = menu.addSubMenu(parent.getString(R.string.MENU_MORE)).setIcon(android.R.drawable.ic_menu_more);
		
		mnu_More.add(0, MENU_ITEM_ABOUT, 1, 
				parent.getString(R.string.MENU_ABOUT)
				);

		mnu_More.add(0, MENU_ITEM_SUBSCRIBE, 2, 
				parent.getString(R.string.SUBSCRIBE));

		mnu_More.add(0, MENU_ITEM_RECOMMEND, 4, 
				parent.getString(R.string.RECOMMEND));
		
		return true;	
	}
	public static boolean addMenuItems_Preference(Menu menu, Activity parent){
		menu.add(0, MENU_ITEM_PREFERENCES, 3, 
				""+
				parent.getString(R.string.MENU_SETTINGS)
				).setIcon(android.R.drawable.ic_menu_preferences);
		return true;
	}
	
	public static boolean addMenuItems_GetNewEBooks(Menu menu, Activity parent){
		menu.add(0, MENU_ITEM_GET_NEW_BOOKS, 5, 
				parent.getString(R.string.MENU_GET_NEW_BOOK)
				).setIcon(android.R.drawable.ic_menu_slideshow);
		
		return true;
	}
	public static boolean addMenuItems_Search(Menu menu, Activity parent){
		menu.add(0, MENU_ITEM_SEARCH, 6, 
				parent.getString(R.string.MENU_SEARCH)
				).setIcon(android.R.drawable.ic_menu_search);
		
		return true;
	}
	public static boolean addMenuItems_Brightness(Menu menu, Activity parent){
		menu.add(0, MENU_ITEM_BRIGHTNESS, 7, 
				parent.getString(R.string.MENU_BRIGHTNESS)
				).setIcon(R.drawable.menu_brightness);
		
		return true;
	}
	public static boolean addMenuItems_Timer(Menu menu, Activity parent){
		menu.add(0, MENU_ITEM_TIMER, 8, 
				parent.getString(R.string.MENU_TIMER)
				).setIcon(R.drawable.menu_timer);
		
		return true;
	}
	public static boolean addMenuItems_PageTop(Menu menu, Activity parent){
		menu.add(0, MENU_ITEM_PAGETOP, 9, 
				parent.getString(R.string.MENU_PAGETOP)
				).setIcon(R.drawable.menu_pagetop);
		
		return true;
	}
	public static boolean addMenuItems_PageBottom(Menu menu, Activity parent){
		menu.add(0, MENU_ITEM_PAGEBOTTOM, 10, 
				parent.getString(R.string.MENU_PAGEBOTTOM)
				).setIcon(R.drawable.menu_pagebottom);
		
		return true;
	}
	public static boolean addMenuItems_AddBookmark(Menu menu, Activity parent){
		menu.add(0, MENU_ITEM_ADDBOOKMARK, 11, 
				parent.getString(R.string.MENU_ADDBOOKMARK)
				).setIcon(android.R.drawable.ic_menu_add);
		
		return true;
	}
	public static boolean addMenuItems_GotoBookmark(Menu menu, Activity parent){
		menu.add(0, MENU_ITEM_GOTOBOOKMARK, 12, 
				parent.getString(R.string.MENU_GOTOBOOKMARK)
				).setIcon(android.R.drawable.ic_menu_directions);
		
		return true;
	}
	/**
	 * Update the looking of the UI
	 * @param parent
	 * @param settings
	 */
	public static void updateLocale(Activity parent, SharedPreferences settings) {

		// The stored string is split by position, so a stored "de_DE" yields Locale("de", "DE").
		Locale locale = EBookReaderPreferences.getAppLocale(settings);
		
		// Changing the process default affects later locale-sensitive calls such as
		// Locale.getDisplayName. updateConfiguration then reloads the base context's resources
		// with a fresh Configuration whose locale is the only value set here, and it keeps the
		// current display metrics.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale =  locale;
		parent.getBaseContext().getResources().updateConfiguration(config, 
				parent.getBaseContext().getResources().getDisplayMetrics());
		
	}
}
