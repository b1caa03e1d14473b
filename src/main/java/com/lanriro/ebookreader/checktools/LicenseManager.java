/*
 * Creates and verifies license files tied to one device, where a license is the hex MD5 of the
 * telephony device ID joined with a name. create writes that hash to a file. check reads the file
 * back, recomputes the hash on this device and returns one of the integer result codes that
 * callers switch on. Both paths build the hash the same way, through toHexString with an empty
 * separator, so a license written by create matches check only on the same device and name.
 */
package com.lanriro.ebookreader.checktools;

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

/**
 * <b>LicenseManager Class</b><br />
 * Creates and checks device bound license files.
 */
public class LicenseManager {
	
	Activity parent;
	String destinationPath;
	final String TAG = "LicenseManager";
	
	
	/**
	 * Result codes returned by check: PASS is 1, FAILED is 0, and the negative values name the
	 * step that went wrong.
	 */
	public final static int FAILED = 0;
	public final static int PASS = 1;
	public final static int FILE_NOT_FOUND = -1;
	public final static int IO_EXCEPTION = -2;
	public final static int ALGORITHM_NOT_SUPPORTED = -3;
	
	public LicenseManager(Activity parent){
		this.parent = parent;
	}
	
	/**
	 * Create a new license file 
	 */
	public void create(String destinationPath, String name){
		TelephonyManager tManager = (TelephonyManager) parent.getSystemService(Context.TELEPHONY_SERVICE);
		// The device ID ties the license to the phone that created it.
		String uid = tManager.getDeviceId(); 
		if (Logger.getEnabled()){Log.v(TAG,"Device ID for License read");}
		// The name is appended directly after the ID; for example, ID 123 and name abc hash the
		// string 123abc.
		String RawLicense = uid+name;
		String MD5License = null;
		
		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
		    algorithm.reset();
		    // getBytes uses the platform default charset, so create and check must use the same
		    // one for the hashes to agree.
		    algorithm.update(RawLicense.getBytes());
		    byte messageDigest[] = algorithm.digest();
		    MD5License = toHexString(messageDigest,"");       
		} catch (NoSuchAlgorithmException e) {
			if (Logger.getEnabled()){Log.e(TAG,"Exception: "+e);}
		}
 
		try {
			// Overwrites any existing file at destinationPath.
			FileOutputStream stream  = new FileOutputStream(destinationPath);
			stream.write(MD5License.getBytes());
			stream.close();
		} catch (FileNotFoundException e) {
			if (Logger.getEnabled()){Log.e(TAG,"Exception: "+e);}
		} catch (IOException e) {
			if (Logger.getEnabled()){Log.e(TAG,"Exception: "+e);}
		}
		if (Logger.getEnabled()){Log.v(TAG, "License Created");}
	}
	
	/**
	 * Checks the license file against the license of this device.
	 * @param licensePath path of the license file
	 * @param name name the license was created for
	 * @return PASS, FAILED, FILE_NOT_FOUND, IO_EXCEPTION or ALGORITHM_NOT_SUPPORTED
	 */
	public int check(String licensePath, String name){
		byte[] licenseByte;

		String licenseFromFile;
		
		try {
			if (Logger.getEnabled()){Log.v(TAG,"Reading License from "+licensePath+"...");}
			FileInputStream in = new FileInputStream(licensePath);
			// The buffer is sized from available() and filled by one read. The content is compared
			// as a string without trimming, so a trailing newline in the file makes the check
			// fail.
			licenseByte = new byte[in.available()];
			in.read(licenseByte);
			licenseFromFile = new String(licenseByte);
		} catch (FileNotFoundException e) {
			if (Logger.getEnabled()){Log.e(TAG,e.toString());}
			return FILE_NOT_FOUND;
		} catch (IOException e) {
			if (Logger.getEnabled()){Log.e(TAG,e.toString());}
			return IO_EXCEPTION;
		}
		
		
		TelephonyManager tManager = (TelephonyManager) parent.getSystemService(Context.TELEPHONY_SERVICE);
		String uid = tManager.getDeviceId(); 
		String MD5License = null;
		if (Logger.getEnabled()){Log.v(TAG,"Name: "+name);}
		String RawLicense = uid+name;
		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
		    algorithm.reset();
		    algorithm.update(RawLicense.getBytes());
		    byte messageDigest[] = algorithm.digest();
		    MD5License = toHexString(messageDigest,"");       
		} catch (NoSuchAlgorithmException e) {
			if (Logger.getEnabled()){Log.e(TAG,e.toString());}
			return ALGORITHM_NOT_SUPPORTED;
		}

		// An exact string match is required; a file written by create on another device holds a
		// different hash and gives FAILED.
		if (MD5License.equals(licenseFromFile)){
			if (Logger.getEnabled()){Log.v(TAG, "License Checked.");}
			return PASS;
		}else {
			if (Logger.getEnabled()){Log.v(TAG, "License not the same.");}
			return FAILED;
		}
	}


	private static String toHexString(byte[] bytes, String separator) {
	    StringBuilder hexString = new StringBuilder();
	    for (byte b : bytes) {
	        // Each byte becomes its unsigned hex value without zero padding (0x0A gives a, 0xFF
	        // gives ff), so the result can be shorter than 32 characters. create and check both
	        // use this same form.
	        hexString.append(Integer.toHexString(0xFF & b)).append(separator);
	    }
	    return hexString.toString();
	}

}
