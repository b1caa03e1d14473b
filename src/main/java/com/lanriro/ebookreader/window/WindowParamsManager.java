/*
 * Supplies pixel heights for laying out screens. They come from three sources: status and title
 * bar heights measured from the live window, estimates taken from fixed tables keyed on
 * orientation and window height, and a constant ad view height.
 */
package com.lanriro.ebookreader.window;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Window;

public class WindowParamsManager {
	private final static int statusBarHeightLDPI = 20, statusBarHeightMDPI = 25, statusBarHeightHDPI = 38, adviewHeight = 50;
	/**
	 * The visible display frame starts below the status bar, so its top offset is taken as the
	 * bar's height.
	 */
	public static int getStatusBarHeight(Activity parent){
		Rect rectgle= new Rect();
		Window window= parent.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		int statusBarHeight= rectgle.top;
		return statusBarHeight;
	}
	/**
	 * Measures the title bar as the distance from the bottom of the status bar down to the top of
	 * the content view.
	 */
	public static int getTitleBarHeight(Activity parent){
		Rect rectgle= new Rect();
		Window window= parent.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		int statusBarHeight= rectgle.top;
		int contentViewTop= 
		    window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
		int titleBarHeight= contentViewTop - statusBarHeight;
		return titleBarHeight;
	}
	/**
	 * Landscape thresholds are 480 and 320, portrait thresholds 800 and 480. For example, portrait
	 * height 600 gives 25 and landscape height 300 gives 20.
	 */
	public static int getStatusBarHeight(Activity parent, int ui_window_height){
		int statusBarHeight;
		if(parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){//橫向
			if(ui_window_height >= 480){
				statusBarHeight = statusBarHeightHDPI;
			}else if(ui_window_height >= 320){
				statusBarHeight = statusBarHeightMDPI;
			}else{
				statusBarHeight = statusBarHeightLDPI;
			}
        }else{//直向
        	if(ui_window_height >= 800){
				statusBarHeight = statusBarHeightHDPI;
			}else if(ui_window_height >= 480){
				statusBarHeight = statusBarHeightMDPI;
			}else{
				statusBarHeight = statusBarHeightLDPI;
			}
        }
		return statusBarHeight;
	}
	/**
	 * Uses the same thresholds and status bar constants as the matching getStatusBarHeight
	 * overload, so both return equal values for the same input.
	 */
	public static int getTitleBarHeight(Activity parent, int ui_window_height){
		int titleBarHeight;
		if(parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){//橫向
			if(ui_window_height >= 480){
				titleBarHeight = statusBarHeightHDPI;
			}else if(ui_window_height >= 320){
				titleBarHeight = statusBarHeightMDPI;
			}else{
				titleBarHeight = statusBarHeightLDPI;
			}
        }else{//直向
        	if(ui_window_height >= 800){
				titleBarHeight = statusBarHeightHDPI;
			}else if(ui_window_height >= 480){
				titleBarHeight = statusBarHeightMDPI;
			}else{
				titleBarHeight = statusBarHeightLDPI;
			}
        }
		return titleBarHeight;
	}
	/**
	 * A fixed 50, independent of screen size or orientation.
	 */
	public static int getAdViewHeight(){
		return adviewHeight;
	}
}
