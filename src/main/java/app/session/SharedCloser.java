/*
 * Provides a Closeable whose factory always returns one shared instance and whose close method
 * does nothing.
 */
package app.session;

import java.io.Closeable;

public final class SharedCloser implements Closeable {
    private static final SharedCloser DISABLED = new SharedCloser(false, null);

    private SharedCloser(boolean enabled, SessionConfig config) {
    }

    public static SharedCloser of(boolean enabled, SessionListener listener) {
        return DISABLED;
    }

    @Override
    public final void close() {
    }
}
