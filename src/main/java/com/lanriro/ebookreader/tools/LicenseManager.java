/*
 * Binds a book to a device with an MD5 license. create writes the hex digest of the telephony
 * device ID joined with the book name to a file, and check recomputes the same digest and compares
 * it with the file's bytes. Both need the Activity given to the constructor to reach the telephony
 * service, and both use toHexString, so the written and recomputed strings share one format. check
 * reports its outcome as one of the int codes declared below.
 */
package com.lanriro.ebookreader.tools;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanriro.ebookreader.log.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LicenseManager {
	/**
	 * Result codes of check; CheckTools.checkLicense switches on them, and PASS is the only
	 * success.
	 */
	public static final int PASS = 1;
	public static final int FAILED = 0;
	public static final int FILE_NOT_FOUND = -1;
	public static final int IO_EXCEPTION = -2;
	public static final int ALGORITHM_NOT_SUPPORTED = -3;
	final String TAG = "LicenseManager";
	String destinationPath;
	Activity parent;
	public LicenseManager(Activity parent){
		this.parent = parent;
	}
	/**
	 * File errors are only logged, so the method returns normally and still logs License Created.
	 */
	public void create(String destinationPath, String s_book_name){
		TelephonyManager tManager = (TelephonyManager)parent.getSystemService(Context.TELEPHONY_SERVICE); 
		String uid = tManager.getDeviceId();
		if(Logger.getEnabled()) Log.v(TAG, "Device ID for License obtained");
	    //取得uid和檔名做成license
	    String RawLicense = uid + s_book_name;
	    String MD5License = null;
	    try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(RawLicense.getBytes());
			byte messageDigest[] = algorithm.digest();
		    MD5License = toHexString(messageDigest, "");
	    } catch (NoSuchAlgorithmException e) {
			if(Logger.getEnabled()) Log.e(TAG, "Exception: " + e);
	    }
	    try {
           // 將檔案第一次授權碼寫入本地
			FileOutputStream stream = new FileOutputStream(destinationPath);
			stream.write(MD5License.getBytes());
			stream.close();
		} catch (FileNotFoundException e) {
			if(Logger.getEnabled()) Log.e(TAG, "Exception: " + e);
		} catch (IOException e) {
			if(Logger.getEnabled()) Log.e(TAG, "Exception: " + e);
		}
		if(Logger.getEnabled()) Log.v(TAG, "License Created");
	}
	/**
	 * Reads the whole file into a string, then compares it with a fresh digest. The match must be
	 * exact, so any extra byte such as a trailing newline gives FAILED. Read errors return before
	 * the device ID is queried.
	 */
	public int check(String destinationPath, String s_book_name){
	    byte readBytes[];
	    String licenseFromFile = null;
	    try {
	    	if(Logger.getEnabled()) Log.v(TAG, "Reading License from " + destinationPath + "...");
	    	FileInputStream in = new FileInputStream(destinationPath);
            // available() is taken as the file's full length, and a single read fills the array.
            readBytes = new byte[in.available()];
            in.read(readBytes);
            licenseFromFile = new String(readBytes);
	    	//從資料檔求得授權碼暫存於licenseFromFile
		} catch (FileNotFoundException e) {
			if(Logger.getEnabled()) Log.e(TAG, e.toString());
			return FILE_NOT_FOUND;
		} catch (IOException e) {
			if(Logger.getEnabled()) Log.e(TAG, e.toString());
			return IO_EXCEPTION;
		}
		TelephonyManager tManager = (TelephonyManager)parent.getSystemService(Context.TELEPHONY_SERVICE); 
		String uid = tManager.getDeviceId();
		if(Logger.getEnabled()) Log.v(TAG, "Name: " + s_book_name);
		//取得uid和檔名做成license
	    String RawLicense = uid + s_book_name;
	    String MD5License = null; 
	    try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(RawLicense.getBytes());
			byte messageDigest[] = algorithm.digest();
		    MD5License = toHexString(messageDigest,"");
	    }catch(NoSuchAlgorithmException e){
	    	if(Logger.getEnabled()) Log.e(TAG, e.toString());
	    	return ALGORITHM_NOT_SUPPORTED;
	    }
	    // For device ID "123" and book "abc" the digest input is "123abc", and its hex form must
	    // equal the file text byte for byte.
	    if(MD5License.equals(licenseFromFile)){
	    	if(Logger.getEnabled()) Log.v(TAG, "License Checked.");
	    	return PASS;//表示本人
	    }else{
	    	if(Logger.getEnabled()) Log.v(TAG, "licenseFromFile: " + licenseFromFile);
	    	if(Logger.getEnabled()) Log.v(TAG, "License not the same.");
	    	return FAILED;
	    }
	}
	/**
	 * Each byte becomes unpadded lowercase hex, so 0x0A gives "a" and 0xFF gives "ff". A 16-byte
	 * MD5 therefore yields 16 to 32 characters, and separator follows every byte including the
	 * last.
	 */
	private static String toHexString( byte[] bytes, String separator ) {
		StringBuilder sb = new StringBuilder();
		for ( int i = 0; i < bytes.length; i++ )
			sb.append( Integer.toHexString( bytes[i]&0xFF ) ).append( separator );
		return sb.toString();
	}
}
