package app.session;

/**
 * Told when a shared session closes; SharedCloser hands out a disabled one.
 */
public interface SessionListener {
}
