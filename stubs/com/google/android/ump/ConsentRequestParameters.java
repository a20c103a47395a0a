// Stand-in for the consent SDK's ConsentRequestParameters and its Builder.
package com.google.android.ump;

/**
 * Keeps only the under-age tag; unlike the SDK's builder, there are no debug settings.
 */
public class ConsentRequestParameters {
    final boolean underAgeOfConsent;

    private ConsentRequestParameters(boolean underAgeOfConsent) {
        this.underAgeOfConsent = underAgeOfConsent;
    }

    public static class Builder {
        private boolean underAgeOfConsent = false;

        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
            this.underAgeOfConsent = underAgeOfConsent;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(underAgeOfConsent);
        }
    }
}
