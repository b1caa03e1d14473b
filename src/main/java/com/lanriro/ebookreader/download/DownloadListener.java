/*
 * Defines the callbacks a downloader uses to report to its client. In the shown code a download
 * signals a start, with a file count for lists. It then reports progress as a percentage or as
 * files done out of a total, and ends with downloadFinished, downloadCancelled, or setFailMessage
 * carrying an ERROR_ code followed by downloadFailed.
 */
package com.lanriro.ebookreader.download;

public interface DownloadListener {
	public static final String TOKEN_STATUS = "TOKEN_STATUS";
	public static final String TOKEN_PROGRESS = "TOKEN_PROGRESS";
	
	public static final int DOWNLOAD_TYPE_PHRASEBOOK_XML = 0;
	public static final int DOWNLOAD_TYPE_SOUND_FILE = 1;
	public static final int DOWNLOAD_TYPE_ALL_SOUND_FILE = 2;
	
	public static final int STATUS_START_DOWNLOAD=0;
	public static final int STATUS_DURING_DOWNLOAD=1;
	public static final int STATUS_FINISHED_DOWNLOAD=2;
	public static final int STATUS_DOWNLOAD=3;
	public static final int STATUS_FILE_EXISTED_DOWNLOAD=4;
	public static final int STATUS_FAIL_DOWNLOAD=5;
	public static final int STATUS_CANCEL_DOWNLOAD=6;
	
	public static final int ERROR_FILE_NOT_EXISTS_IN_SERVER=1;
	public static final int ERROR_INTERNET_CONNECTION=2;
	public static final int ERROR_SERVER_NOT_WORKING=3;
	
	public void setDownloadType(int type);
	
	public void setFailMessage(int errorType,String message);
	
	public void setStatusMessage(int status, String filename);
	
	public void setDownloadPercentage(int percentage);
	
	/**
	 * Per-file progress. downloadFiles and downloadAll call it after each completed file, for
	 * example (2, 5) after the second of five files.
	 */
	public void setDownloadPercentage(int file, int totalFile);
	
	public void downloadStarted();
	
	public void downloadStarted(int fileCount);
	
	public void downloadFailed();
	
	public void downloadCancelled();
	
	public void downloadFinished();
}
