// Stand-in for Google Mobile Ads' AdRequest and its Builder. The app also names the request by its
// obfuscated name v1.f_2, which this class extends. Nothing reads the extras, since no ad loads.
package com.google.android.gms.ads;

import android.os.Bundle;

import v1.f_2;

public class AdRequest extends f_2 {
    private AdRequest() {
    }

    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
