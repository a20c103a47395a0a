// Stand-in for the consent SDK's entry point (User Messaging Platform) under the app's obfuscated
// name b4.f_2: a() gives the consent information, b() loads the consent form. As the SDK does, the
// listeners are called on the main thread.
package b4;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class f_2 {
    private f_2() {
    }

    /** Hears the loaded form (onConsentFormLoadSuccess). */
    public interface b_2 {
        void a(b4.b_2 consentForm);
    }

    /** Hears that the form could not be loaded (onConsentFormLoadFailure). */
    public interface a_2 {
        void b(e_2 formError);
    }

    public static c_2 a(Context context) {
        return new c_2(context);
    }

    public static void b(final Context context, final b_2 successListener, a_2 failureListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                successListener.a(new b4.b_2(context));
            }
        });
    }
}
