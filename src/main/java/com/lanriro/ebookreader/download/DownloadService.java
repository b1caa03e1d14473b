/*
 * Runs HTTP downloads for a bound client. The client binds, reaches the instance through
 * LocalBinder.getService, sets a DownloadListener, and then calls downloadFile, downloadAll or
 * getDownloadFileSize; these run on the caller's thread and report through the listener. The
 * volatile isStopped flag is cleared when a download starts or the service is started, set by
 * stop(), and checked before each 10240-byte block read. isDownloading is true while downloadFile
 * or downloadAll runs and is reset on each of their exit paths.
 */
package com.lanriro.ebookreader.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.lanriro.ebookreader.file.FileManager;
import com.lanriro.ebookreader.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadService extends Service {
	
	public static final String ACTION_NAME = "com.lanriro.learnlanguage.download.DownloadService";

	/**
	 * Returned from onBind; in-process clients cast the IBinder to this class and call getService
	 * to reach the running instance.
	 */
	public class LocalBinder extends Binder {
		DownloadService getService() {
			return DownloadService.this;
		}
	}
	private final IBinder mBinder = new LocalBinder();

	private DownloadListener dlListener;
	
	/**
	 * Volatile because stop() may run on a different thread from the one executing the read loop.
	 */
	private volatile boolean isStopped;
	
	private boolean isDownloading;

	public static final String TOKEN_DOWNLOAD_LISTENER = "TOKEN_DOWNLOAD_LISTENER";

	private final String TOKEN_CONTENT_LENGTH = "Content-Length";

	static final String TAG = "DownloadService";

	final int dataBlockSize = 10240;

	final char pathSeparator = '/';

	/**
	 * Returns false when there is no active network; otherwise returns whether that network is
	 * connected or connecting.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null ? cm.getActiveNetworkInfo()
				.isConnectedOrConnecting() : false;
	}

	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void onCreate() {
	 
	}

	
	public void onStart(Intent intent, int startid) {		
		this.isStopped = false;		
		this.isDownloading=false;
		
		getPreferences();
		getInitialState();
	}
	 
	/**
	 * START_STICKY asks the system to recreate the service after it is killed. This method does
	 * not itself start or resume any download.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.isStopped = false;		
		getPreferences();
		getInitialState();
		return START_STICKY;
	}
 
	/**
	 * Drops the listener so the service no longer holds the client's callback object.
	 */
	public void onDestroy() {
		deReferenceResources();
		super.onDestroy();
	}

	private void deReferenceResources() {
		this.dlListener = null;
	}

	private void getInitialState() {
	}
	
	private void getPreferences() {
	}

	/**
	 * Returns true when the read loop ends, whether the file completed or stop() was called, and
	 * false after any failure or a Content-Length of -1. setDownloadListener must be called first,
	 * because downloadStarted is invoked before any network work.
	 */
	public boolean downloadFile(String sourceUrl, String destinationPath) {		
		try {
			// Cleared here, so a stop() issued before this call does not prevent the download.
			this.isStopped = false;			
			this.isDownloading=true;
			dlListener.downloadStarted();
			
			if(Logger.getEnabled()){
				Log.v(TAG, "Start download file from "+ sourceUrl + " to "+ destinationPath);
			}
			
			URL url = new URL(sourceUrl);
			URLConnection urlConn = url.openConnection();
			HttpURLConnection httpConnection = (HttpURLConnection)urlConn;	
			
			FileManager.createFileForAPath(destinationPath);		
			FileOutputStream stream = new FileOutputStream(destinationPath);
			
			// A missing header makes parseInt throw. The generic catch then reports
			// ERROR_INTERNET_CONNECTION and returns false.
			int dataSize = Integer.parseInt(httpConnection.getHeaderField(TOKEN_CONTENT_LENGTH));
			
			// A Content-Length of -1 closes the file and connection and returns false without a
			// fail message.
			if(dataSize==-1){
				stream.close();
				httpConnection.disconnect();
				isDownloading=false;
				return false;
			}
			
			if(Logger.getEnabled()){
				Log.v(TAG, "Total data size to be downloaded: " + dataSize);
			}
			byte[] dataBlock = new byte[dataBlockSize];
			int currentDataLength = 0;
			int dataLength = 0;
			
			// getInputStream throws IOException for error statuses such as 404, which the catch
			// below reports as ERROR_FILE_NOT_EXISTS_IN_SERVER; the else branch handles non-200
			// statuses that do not throw here.
			InputStream in = httpConnection.getInputStream();
			
			if(httpConnection.getResponseCode()==HttpURLConnection.HTTP_OK){
				while(!isStopped){
					dataLength = in.read(dataBlock);
					if(dataLength==-1) break;
					// Progress uses double arithmetic: 5120 of 20480 bytes gives
					// (int)(5120*100.0/20480) = 25, and the multiplication cannot overflow int for
					// large files.
					currentDataLength += dataLength;
					
					// Update the progress.
					dlListener.setDownloadPercentage((int)(currentDataLength*100.0/dataSize));
					
					stream.write(dataBlock,0, dataLength);
				}
				stream.close();
				in.close();
			} else {
				//Error connection
				stream.close();
				in.close();
				dlListener.setFailMessage(DownloadListener.ERROR_SERVER_NOT_WORKING, null);
				dlListener.downloadFailed();
				isDownloading=false;
				return false;
			}
			// Checked after the loop. A stop() during reading leaves a partial file and reports
			// downloadCancelled, and the method still returns true.
			if(this.isStopped){
				dlListener.downloadCancelled();
			} else {
				dlListener.downloadFinished();
			}
		} catch (MalformedURLException e) {
			if(Logger.getEnabled()){
				Log.e(TAG,e.toString());
			}
			dlListener.setFailMessage(DownloadListener.ERROR_INTERNET_CONNECTION, null);
			dlListener.downloadFailed();
			isDownloading=false;
			return false;
		} catch (IOException e) {
			if(Logger.getEnabled()){
				Log.e(TAG,e.toString());
			}
			dlListener.setFailMessage(DownloadListener.ERROR_FILE_NOT_EXISTS_IN_SERVER, null);
			dlListener.downloadFailed();
			isDownloading=false;
			return false;
		} catch (Exception e) {
			if(Logger.getEnabled()){
				Log.e(TAG,e.toString());
			}
			dlListener.setFailMessage(DownloadListener.ERROR_INTERNET_CONNECTION, null);
			dlListener.downloadFailed();
			isDownloading=false;
			return false;
		}
		isDownloading=false;
		return true;
	}	
	
	/**
	 * Opens a connection only to read Content-Length. Returns -1 for a non-200 status, a missing
	 * or non-numeric header, or any exception. Only MalformedURLException and IOException also
	 * notify the listener, both as ERROR_INTERNET_CONNECTION, so a -1 does not always come with a
	 * callback.
	 */
	public int getDownloadFileSize(String sourceUrl){
		if(Logger.getEnabled()){
			Log.v(TAG, "Checking file("+sourceUrl+") size...");
		}
		try{
			URL url = new URL(sourceUrl);
			URLConnection urlConn = url.openConnection();
			HttpURLConnection httpConnection = (HttpURLConnection)urlConn;	
			if(httpConnection.getResponseCode()==HttpURLConnection.HTTP_OK){
				int size = Integer.parseInt(httpConnection.getHeaderField(TOKEN_CONTENT_LENGTH));
				httpConnection.disconnect();
				return size;
			}
		} catch (MalformedURLException e) {
			if(Logger.getEnabled()){
				Log.e(TAG,e.toString());
			}
			dlListener.setFailMessage(DownloadListener.ERROR_INTERNET_CONNECTION, null);
			dlListener.downloadFailed();
		} catch (IOException e) {
			if(Logger.getEnabled()){
				Log.e(TAG,e.toString());
			}
			
			dlListener.setFailMessage(DownloadListener.ERROR_INTERNET_CONNECTION, null);
			dlListener.downloadFailed();
		}  catch (Exception e) {
			if(Logger.getEnabled()){
				Log.e(TAG,e.toString());
			}
		}
		return -1;
	}
	
	/**
	 * Per-file counterpart of downloadFile. Each name is appended as given to both the source URL
	 * and the destination directory, so a URL ending in "snd/" plus "a.mp3" gives ".../snd/a.mp3".
	 * A non-200 response ends the whole list with downloadFailed, and exceptions map as in
	 * downloadFile. A stop() ends the list after the current file, and downloadFinished is still
	 * sent.
	 */
	public void downloadAll(ArrayList<String> files, String sourceDirectoryURL, String destinationDirectory){
		try{
			this.isStopped = false;
			this.isDownloading=true;
			
			dlListener.downloadStarted(files.size());
			
			FileManager.createFileForAPath(destinationDirectory);		
			
			int totalFileNumber = files.size();
			int fileCount = 0;
			for(String filename : files){
				if(this.isStopped) break;
				// Empty names and names that resolve outside destinationDirectory are skipped
				// without counting, so with four names and one skipped, the last progress report
				// is (3, 4).
				if(filename.length() == 0) continue;
				
				String sourcePath = sourceDirectoryURL + filename;
				String destinationPath = destinationDirectory + filename;
				if(!isInsideDirectory(destinationDirectory, destinationPath)) continue;
				
				if(Logger.getEnabled()){
					Log.v(TAG, "Start download file from "+ sourcePath + " to "+ destinationPath);
				}
				
				URL url = new URL(sourcePath);
				URLConnection urlConn = url.openConnection();
				HttpURLConnection httpConnection = (HttpURLConnection)urlConn;	
				
				int currentDataLength = 0;
				int dataLength = 0;
				
				FileOutputStream stream = new FileOutputStream(destinationPath);
				int dataSize = Integer.parseInt(httpConnection.getHeaderField(TOKEN_CONTENT_LENGTH));
				if(Logger.getEnabled()){
					Log.v(TAG, "Data to be downloaded: " + dataSize);
				}
				byte[] dataBlock = new byte[dataBlockSize];
				InputStream in = httpConnection.getInputStream();
				
				if(httpConnection.getResponseCode()==HttpURLConnection.HTTP_OK){
					while(!this.isStopped){
						dataLength = in.read(dataBlock);
						if(dataLength==-1) break;
						currentDataLength += dataLength;
						stream.write(dataBlock,0, dataLength);
					}
					stream.close();
					in.close();
				} else {
					stream.close();
					in.close();
					dlListener.setFailMessage(DownloadListener.ERROR_SERVER_NOT_WORKING, null);
					dlListener.downloadFailed();
					this.isDownloading = false;
					return;
				}
				
				// Update the progress.
				fileCount++;
				dlListener.setDownloadPercentage(fileCount, totalFileNumber);
				
			}
			dlListener.downloadFinished();
			this.isDownloading = false;
		} catch (MalformedURLException e) {
			if(Logger.getEnabled()){
				Log.e(TAG,e.toString());
			}
			dlListener.setFailMessage(DownloadListener.ERROR_INTERNET_CONNECTION, null);
			dlListener.downloadFailed();
			this.isDownloading=false;
		} catch (IOException e) {
			if(Logger.getEnabled()){
				Log.e(TAG,e.toString());
			}
			dlListener.setFailMessage(DownloadListener.ERROR_FILE_NOT_EXISTS_IN_SERVER, null);
			dlListener.downloadFailed();
			this.isDownloading=false;
		} catch (Exception e) {
			if(Logger.getEnabled()){
				Log.e(TAG,e.toString());
			}
			dlListener.setFailMessage(DownloadListener.ERROR_INTERNET_CONNECTION, null);
			dlListener.downloadFailed();
			this.isDownloading=false;
		}
	}	
	
	/**
	 * Same containment check as in DownloadManager. For example, "/data/x/" plus "../y"
	 * canonicalises to "/data/y", which does not start with "/data/x/", so that name is skipped.
	 */
	private static boolean isInsideDirectory(String directory, String path) throws IOException {
		String dir = directory.endsWith("/") ? directory : directory.substring(0, directory.lastIndexOf('/') + 1);
		String base = new File(dir.length() == 0 ? "." : dir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	/**
	 * Only sets the flag. A running loop notices it before its next read, so a block already read
	 * is still written.
	 */
	public void stop(){
		this.isStopped = true;
	}
	
	/**
	 * Must be called before any download or size check, since those methods call the listener
	 * without a null check.
	 */
	public void setDownloadListener (DownloadListener _dlListener){
		this.dlListener = _dlListener;
	}

	/**
	 * stopSelf ends the started state; a service that still has bound clients stays alive until
	 * they unbind.
	 */
	public void kill() {
		stopSelf();
	}
	
	/**
	 * True from the start of downloadFile or downloadAll until either method returns.
	 */
	public boolean isDownloading(){
		return this.isDownloading;
	}

}
