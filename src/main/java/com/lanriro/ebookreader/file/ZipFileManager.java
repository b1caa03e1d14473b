/*
 * Reads zip archives from file paths: pulls the bytes of one entry chosen by exact name or by
 * file-type suffix, logs every entry name, unpacks a whole archive under a target directory and
 * reports the name of the top-level folder. Stream-based methods scan entries in stream order with
 * ZipInputStream, and ZipFile-based ones use its entry enumeration. I/O errors are caught and
 * logged only when Logger is enabled, and the value-returning methods then return null. UnzipFile
 * relies on FileManager.createFileForAPath to make the directories each entry needs.
 */
package com.lanriro.ebookreader.file;

import android.util.Log;

import com.lanriro.ebookreader.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipFileManager {
	
	private final static String TAG = "ZipFileManager";

	/**
	 * Reads entries in stream order and returns the bytes of the first one whose name equals
	 * filename exactly. Returns null when no entry has that name, or on I/O error.
	 */
	public static byte[] getByteArrayFromZip(String filename,String ZipPath){
		// Besides a null entry, a stream reporting zero available bytes also ends the search with
		// null.
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(ZipPath))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while(true){
				if (in.available()==0)
					return null;
				ZipEntry entry = in.getNextEntry();
				if (entry == null)
					return null;
				if (entry.getName().equals(filename)){						
					byte[] buf = new byte[1024];
					int len;
					// read returns -1 at the end of the current entry, so only that entry's bytes
					// are copied.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					return out.toByteArray();
				}
				
			}
		}catch(IOException e){
			if(Logger.getEnabled())
				Log.e(TAG,"Exception: " + e.toString());
		}
		return null;
	}

	public static void listAllFile(String filePath){
		try (ZipFile zf = new ZipFile(filePath)) {
			for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				String zipEntryName = entry.getName();
				if(Logger.getEnabled())
					Log.v(TAG, "Zip Entry: " + zipEntryName);
			}
		}catch(IOException e){}
	}
	
	/**
	 * Returns the first entry whose name contains filetype past index 0, so "OEBPS/content.opf"
	 * matches ".opf" but a name that is exactly ".opf" does not; ".html" also accepts names
	 * containing ".htm".
	 */
	public static byte[] getByteArrayFromZipUsingFileType(String filetype,String ZipPath){		
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(ZipPath))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();						
			while(true){				
				ZipEntry entry = in.getNextEntry();
				if (entry == null) break;				
				String zipEntryName = entry.getName();
				
				if ((zipEntryName.lastIndexOf(filetype)>0)||(filetype.equals(".html")&&(zipEntryName.lastIndexOf(".htm")>0))){						
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					return out.toByteArray();
				}
			}
		}catch(IOException e){
			if(Logger.getEnabled())
				Log.e(TAG,"Exception: " + e.toString());
		}
		return null;
	}

	public static void UnzipFile(String zipFilePath,String unZipPath){		
		FileManager.createFileForAPath(unZipPath);
		try{
			if (Logger.getEnabled())
				Log.v(TAG,"start unzipping files...");
			// The canonical target plus a trailing separator is the prefix every written file's
			// canonical path must start with.
			String targetDir = new File(unZipPath).getCanonicalPath() + File.separator;
			try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFilePath))) {
				while (true) {
					ZipEntry entry = in.getNextEntry();
					if (entry == null) break;
					// Directory entries are skipped; folders appear when createFileForAPath makes
					// the parents of each file entry.
					if (entry.getName().endsWith("/"))
						;
					else if (!new File(unZipPath+entry.getName()).getCanonicalPath().startsWith(targetDir))
						// skip entries that would be written outside the target directory
						;
					else {
						if (Logger.getEnabled())
							Log.v(TAG,"Unzipping file: "+entry.getName());
					
						// Entry names are appended to unZipPath with no separator added, so
						// unZipPath is expected to end with '/'.
						FileManager.createFileForAPath(unZipPath+entry.getName());
						try (OutputStream out = new FileOutputStream(unZipPath+entry.getName())) {
							byte[] buf = new byte[1024];
							int len;
							while ((len = in.read(buf)) > 0) {
								out.write(buf, 0, len);
							}
						}
					}
				}
				if (Logger.getEnabled())
					Log.v(TAG,"Unzip completed.");
			}
		}catch(IOException e){
			if(Logger.getEnabled())
				Log.e(TAG,e.toString());
		}
	}

	/**
	 * Returns the text before the first '/' of the first entry, in ZipFile order, whose name has a
	 * '/', for example "book" from "book/ch1.html"; returns null if no name has one.
	 */
	public static String getFirstLevelFileName(String zipFilePath){						
		try (ZipFile zf = new ZipFile(zipFilePath)) {
			for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				String zipEntryName = entry.getName();
				if (zipEntryName.indexOf("/")!=-1){
					return 	zipEntryName.substring(0, zipEntryName.indexOf("/"));
				}
			}
		}catch(IOException e){
			if(Logger.getEnabled())
				Log.e(TAG,e.toString());
		}
		return null;
	}


}
