/* Stand-in for the ad service's SDK (not rebuilt here): the members AdmobManager calls, no network. */
package com.google.ads;

/**
 * Defines only two of the SDK's error codes.
 */
public class AdRequest {
	public enum ErrorCode { NO_FILL, NETWORK_ERROR }
}
