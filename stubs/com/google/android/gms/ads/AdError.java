// Stand-in for Google Mobile Ads' AdError; the app reads nothing from it.
package com.google.android.gms.ads;

public class AdError {
}
