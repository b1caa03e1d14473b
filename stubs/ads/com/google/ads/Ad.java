/* Stand-in for the ad service's SDK (not rebuilt here): the members AdmobManager calls, no network. */
package com.google.ads;

public interface Ad {
}
