// Stand-in for the consent SDK's FormError; getErrorCode() is the error code
// (ErrorCode.INTERNET_ERROR = no internet connection). The stand-in reaches no server and never
// reports an error.
package com.google.android.ump;

public abstract class FormError {
    /** The error code values the app compares with. */
    public interface ErrorCode {
        int INTERNET_ERROR = 2;
    }

    public abstract int getErrorCode();
}
