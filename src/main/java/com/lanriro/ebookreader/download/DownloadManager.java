/*
 * Downloads over HTTP into local files and reports each stage to a DownloadListener. It handles
 * either one file with byte-level percentage progress, or a list of files with per-file progress.
 * Both read loops copy 10240-byte blocks and check the volatile isStoppedByUser flag before each
 * read, so setStoppedByUserTrue called from another thread stops a transfer at the next block
 * boundary. Each download clears that flag when it begins. The two ...WithThread methods run the
 * work on a new thread, so listener callbacks arrive on that thread and not the caller's.
 */
package com.lanriro.ebookreader.download;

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

public class DownloadManager {
	
	/**
	 * Written by setStoppedByUserTrue on one thread and read by the read loop on the worker
	 * thread; volatile makes that write visible without locking.
	 */
	public volatile boolean isStoppedByUser;
	private final String TOKEN_CONTENT_LENGTH = "Content-Length";
	
	private static final String TAG = "DownloadService";
	private final boolean debugging = Logger.getEnabled();
	private final int dataBlockSize = 10240;
	private final char pathSeparator = '/';
	
	public void setStoppedByUserTrue(){
		this.isStoppedByUser = true;
	}
	
	/**
	 * Runs on the calling thread and throws rather than reporting, so callers must map exceptions
	 * to listener calls as downloadFileWithThread does. A missing or non-numeric Content-Length
	 * header makes parseInt throw NumberFormatException.
	 */
	public void downloadFile (DownloadListener dlListener, String sourcePath, String destinationPath) throws MalformedURLException, IOException, NumberFormatException
	{	
		// Cleared here, so a stop requested before this call has no effect on it.
		this.isStoppedByUser = false;
		dlListener.downloadStarted();
		
		if(debugging){
			Log.v(TAG, "Start download file from "+ sourcePath + " to "+ destinationPath);
		}
		
		URL url = new URL(sourcePath);
		URLConnection urlConn = url.openConnection();
		HttpURLConnection httpConnection = (HttpURLConnection)urlConn;	
		
		FileManager.createFileForAPath(destinationPath);		
		FileOutputStream stream = new FileOutputStream(destinationPath);
		
		// Reading the header sends the request. A header value of -1 closes the file and
		// connection and returns without another callback.
		int dataSize = Integer.parseInt(httpConnection.getHeaderField(TOKEN_CONTENT_LENGTH));
		
		if(dataSize==-1){
			stream.close();
			httpConnection.disconnect();
			return;
		}
		
		if(debugging){
			Log.v(TAG, "Total data size to be downloaded: " + dataSize);
		}
		byte[] dataBlock = new byte[dataBlockSize];
		int currentDataLength = 0;
		int dataLength = 0;
		
		// HttpURLConnection.getInputStream throws IOException for error statuses such as 404, so
		// those reach the caller as exceptions; the else branch below only sees non-200 statuses
		// that do not throw here.
		InputStream in = httpConnection.getInputStream();
		
		if(httpConnection.getResponseCode()==HttpURLConnection.HTTP_OK){
			while(!isStoppedByUser){
				dataLength = in.read(dataBlock);
				if(dataLength==-1) break;
				// The percentage is computed in double, so currentDataLength*100 cannot overflow
				// int: 30,000,000 of 60,000,000 bytes gives 50, where int arithmetic would pass
				// 2,147,483,647.
				currentDataLength += dataLength;
				
				// Update the progress.
				dlListener.setDownloadPercentage((int)(currentDataLength*100.0/dataSize));
				
				stream.write(dataBlock,0, dataLength);
			}
			stream.close();
			in.close();
			// A stop leaves the partially written file on disk and reports downloadCancelled.
			if(isStoppedByUser){
				dlListener.downloadCancelled();
			} else {
				dlListener.downloadFinished();
			}		
		} else {
			stream.close();
			in.close();
			dlListener.setFailMessage(DownloadListener.ERROR_SERVER_NOT_WORKING, null);
			dlListener.downloadFailed();
		}
	}

	/**
	 * Fetches sourcePath+name into destinationPath+name for each entry. Progress is counted per
	 * file, not per byte. Exceptions are handled here: a bad URL reports
	 * ERROR_INTERNET_CONNECTION, an IOException reports ERROR_FILE_NOT_EXISTS_IN_SERVER, and
	 * anything else, such as a missing Content-Length, reports ERROR_INTERNET_CONNECTION.
	 */
	public void downloadFiles(DownloadListener dlListener, ArrayList<String> files, String sourcePath, String destinationPath){
		try{
			this.isStoppedByUser = false;
			dlListener.downloadStarted(files.size());
			
			FileManager.createFileForAPath(destinationPath);		
			
			int totalFileNumber = files.size();
			int fileCount = 0;
			
			for(String filename : files){
				// Checked once per file. A stop during a file ends its inner loop, that file is
				// still counted, and this check then ends the list, after which downloadFinished
				// is sent.
				if(this.isStoppedByUser) break;
				// Empty names are skipped without counting toward fileCount, so with three names
				// and one empty, the last progress report is (2, 3).
				if(filename.length() == 0) continue;
				
				String tempSourcePath = sourcePath + filename;
				String tempDestinationPath = destinationPath + filename;
				// Names that resolve outside the destination directory, such as one containing
				// "../", are skipped without any callback.
				if(!isInsideDirectory(destinationPath, tempDestinationPath)) continue;
				
				if(debugging){
					Log.v(TAG, "Start download file from "+ sourcePath + " to "+ destinationPath);
				}
				
				URL url = new URL(tempSourcePath);
				URLConnection urlConn = url.openConnection();
				HttpURLConnection httpConnection = (HttpURLConnection)urlConn;	
				
				int currentDataLength = 0;
				int dataLength = 0;
				
				FileOutputStream stream = new FileOutputStream(tempDestinationPath);
				int dataSize = Integer.parseInt(httpConnection.getHeaderField(TOKEN_CONTENT_LENGTH));
				if(debugging){
					Log.v(TAG, "Data to be downloaded: " + dataSize);
				}
				byte[] dataBlock = new byte[dataBlockSize];
				InputStream in = httpConnection.getInputStream();
				
				// Any non-200 status that gets past getInputStream aborts the whole list, so later
				// files are not fetched.
				if(httpConnection.getResponseCode()==HttpURLConnection.HTTP_OK){
					while(!this.isStoppedByUser){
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
					return;
				}
				
				// Update the progress.
				fileCount++;
				dlListener.setDownloadPercentage(fileCount, totalFileNumber);
				
			}
			dlListener.downloadFinished();
		} catch (MalformedURLException e) {
			if(debugging){
				Log.e(TAG,e.toString());
			}
			dlListener.setFailMessage(DownloadListener.ERROR_INTERNET_CONNECTION, null);
			dlListener.downloadFailed();
		} catch (IOException e) {
			if(debugging){
				Log.e(TAG,e.toString());
			}
			dlListener.setFailMessage(DownloadListener.ERROR_FILE_NOT_EXISTS_IN_SERVER, null);
			dlListener.downloadFailed();
		} catch (Exception e) {
			if(debugging){
				Log.e(TAG,e.toString());
			}
			dlListener.setFailMessage(DownloadListener.ERROR_INTERNET_CONNECTION, null);
			dlListener.downloadFailed();
		}
	}	
	
	/**
	 * Takes the part of directory up to and including its last '/' as the base, so
	 * "/sdcard/book/snd" gives "/sdcard/book/", and a string without '/' gives the current
	 * directory. Both sides are canonicalised, which resolves ".." and symbolic links. The base
	 * gets a trailing separator so that "/a/bc" does not count as inside "/a/b". getCanonicalPath
	 * can throw IOException.
	 */
	private static boolean isInsideDirectory(String directory, String path) throws IOException {
		String dir = directory.endsWith("/") ? directory : directory.substring(0, directory.lastIndexOf('/') + 1);
		String base = new File(dir.length() == 0 ? "." : dir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	/**
	 * Returns at once. downloadFiles catches its own exceptions, so its failures reach the
	 * listener as callbacks on the new thread.
	 */
	public void downloadAllFilesWithThread (final DownloadListener dlListener,final ArrayList<String> files, final String sourcePath, final String destinationPath){
		new Thread(new Runnable() {
			@Override
			public void run() {
				downloadFiles(dlListener,files, sourcePath, destinationPath);	
			}
        }).start();
	}
	
	/**
	 * Maps the three exception types that downloadFile declares to a fail message followed by
	 * downloadFailed. A bad URL and a missing or non-numeric Content-Length both report
	 * ERROR_INTERNET_CONNECTION; other IO errors, including 404 from getInputStream, report
	 * ERROR_FILE_NOT_EXISTS_IN_SERVER.
	 */
	public void downloadFileWithThread (final DownloadListener dlListener, final String sourcePath, final String destinationPath) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					downloadFile(dlListener,sourcePath,destinationPath);
				} catch (MalformedURLException e) {
					if(debugging){
						Log.e(TAG,e.toString());
					}
					dlListener.setFailMessage(DownloadListener.ERROR_INTERNET_CONNECTION, null);
					dlListener.downloadFailed();
				} catch (IOException e) {
					if(debugging){
						Log.e(TAG,e.toString());
					}
					dlListener.setFailMessage(DownloadListener.ERROR_FILE_NOT_EXISTS_IN_SERVER, null);
					dlListener.downloadFailed();
				} catch (NumberFormatException e ) {
					if(debugging){
						Log.e(TAG,e.toString());
					}
					dlListener.setFailMessage(DownloadListener.ERROR_INTERNET_CONNECTION, null);
					dlListener.downloadFailed();
				}
			}
        }).start();
	}
}
