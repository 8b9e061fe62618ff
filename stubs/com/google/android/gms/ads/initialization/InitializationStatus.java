// Stand-in for Google Mobile Ads' com.google.android.gms.ads.initialization.InitializationStatus
// (not served to this build). The project reads none of its members.
package com.google.android.gms.ads.initialization;

/**
 * Empty in this stub; the library's status offers getAdapterStatusMap.
 */
public interface InitializationStatus {
}
