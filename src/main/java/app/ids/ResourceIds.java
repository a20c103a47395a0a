/*
 * Holds one integer resource identifier as a shared constant.
 */
package app.ids;

public final class ResourceIds {
    public static final int resourceId = 2131755098;
}
