/*
 * Holds fixed storage paths, download URLs and file-name extensions shared across the app, all
 * built by string concatenation when the class loads.
 */
package com.lanriro.ebookreader.config;

import android.content.Context;

/**
 * Configuration file to set application name, application files extensions and paths.
 */
public class AppConfig {
	
	public static final String ManifestFileName = "AndroidManifest.xml";
	public static final String sdCardDirectory = "/sdcard/";
	public static final String rootDirName = "eBooksStore/";
	/**
	 * Resolves to "/sdcard/eBooksStore/", and cachePath below to "/sdcard/eBooksStore/Cache/";
	 * each part keeps its trailing slash so plain concatenation yields valid paths.
	 */
	public static final String systemRootPath = sdCardDirectory + rootDirName;
	public static final String CacheDirectory = "Cache/";
	public static final String cachePath = systemRootPath + CacheDirectory;
	public static final String CacheFile = "Cache";
	public static final String appName = "EBookReader";
	
	public static final String downloadRootURL = "http://ebooks.example/";
	/**
	 * Lowercases appName, giving downloadRootURL followed by "ebookreader/android/".
	 */
	public static final String downloadURL = downloadRootURL + appName.toLowerCase() + "/android/";
	public static final String downloadManifestURL = downloadURL + "AndroidManifest.xml";
	
	/**
	 * Returns a file path inside the app's private cache directory, not a URL, such as
	 * cacheDir/AndroidManifest.xml.
	 */
	public static String getLocalManifestURL(Context context) {
		return context.getCacheDir()+"/"+AppConfig.ManifestFileName;
	}
	
	public static final String IconPNG = "icon.png";
	public static final String HTMLExtension = ".html";
	public static final String HTMExtension = ".htm";
	public static final String PNGExtension = ".png";
	public static final String EBOOKSExtension = ".ebook";
	public static final String LicenseExtension = ".license";
}
