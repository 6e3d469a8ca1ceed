/*
 * Integer view identifiers for the share button, title view and verse view.
 */
package resources;

public final class ResourceIds {
    public static final int shareButtonId = 2131296402;

    public static final int titleViewId = 2131296448;

    public static final int verseViewId = 2131296349;

}
