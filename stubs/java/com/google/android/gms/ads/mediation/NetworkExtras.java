// Stand-in for Google Mobile Ads' NetworkExtras: ads are not rebuilt here.
package com.google.android.gms.ads.mediation;

public interface NetworkExtras {
}
