/*
 * Static helpers that turn file names into display names and back by swapping single characters,
 * list a directory's entries under their display names, take the last path segment and create
 * directories for a path. processToShowName turns each underscore into a space and
 * processToFileName turns each space into an underscore. processToIconGifName also turns
 * apostrophes, parentheses, hyphens and commas into underscores, so its output cannot be mapped
 * back. Each converter walks the text one character at a time and passes a one-character substring
 * to a mapper.
 */
package com.lanriro.ebookreader.file;

import java.io.File;

public class FileManager {
	
	private final static String TAG = "FileManager";
	
	/**
	 * Returns null, not an empty array, when the path cannot be listed or has no entries; names
	 * keep File.listFiles order with underscores shown as spaces.
	 */
	public static String[] getDescendantFileName(String filePath){
		File targetFileDir = new File(filePath);
		File[] descendantFiles = targetFileDir.listFiles();
		String[] descendantFileNameList =null;
		if(descendantFiles!=null && descendantFiles.length>0){
			descendantFileNameList = new String[descendantFiles.length];
			for(int i=0;i<descendantFileNameList.length;i++){
				descendantFileNameList[i] =  processToShowName(descendantFiles[i].getName());
			}
		}			
		return descendantFileNameList;
	}
	
	/**
	 * Example: "Tom's Book (1)" becomes "Tom_s_Book__1_".
	 */
	public static String processToIconGifName(String text){
		String iconName = "";
		for (int i=0;i<text.length();i++){
			iconName = iconName + getSymbolToUnderline(text.substring(i,i+1));
		}
		
		return iconName;
	}
	
	public static String processToFileName(String text){
		String fileName = "";
		for (int i=0;i<text.length();i++){
			fileName = fileName + getSpaceToUnderline(text.substring(i,i+1));
		}
		
		return fileName;
	}
	
	public static String processToShowName(String text){
		String showName = "";
		for (int i=0;i<text.length();i++){
			showName = showName + getUnderlineToSpace(text.substring(i,i+1));
		}
		return showName;
	}
	
	public static String getSymbolToUnderline(String text){
		if (text.equals(" ") || text.equals("'") || text.equals("(")|| text.equals(")")
				|| text.equals("-") || text.equals(","))
			return "_";
		else
			return text;
	}
	
	public static String getUnderlineToSpace(String text){
		if (text.equals("_") )
			return " ";
		else
			return text;
	}
	
	public static String getSpaceToUnderline(String text){
		if (text.equals(" ") )
			return "_";
		else
			return text;
	}
	
	/**
	 * Each '/' clears the collected text, so "a/b/c.txt" yields "c.txt" and a path ending in '/'
	 * yields "".
	 */
	public static String getFilenameFromPath(String path){
		String filename = "";
		for (int i=0;i<path.length();i++){
			if (path.charAt(i)==('/'))
			{
				filename = "";
			}
			else{
				filename = filename + path.charAt(i);
			}
		}
		
		return filename;
	}
	
	/**
	 * Without a trailing slash the last segment is taken as a file name and only its parent
	 * directories are made, so "x/y/f.txt" creates "x/y"; such a path must contain a '/'.
	 */
	public static void createFileForAPath(String path){
		if (!path.endsWith("/")){
			String newPath = path.substring(0, path.lastIndexOf("/"));
			File newfile = new File(newPath);
			newfile.mkdirs();
		}else{
			File newfile = new File(path);
			newfile.mkdirs();
		}
	}

}
