package app.session;

/**
 * Settings of a shared session; SharedCloser ignores them.
 */
public final class SessionConfig {
}
