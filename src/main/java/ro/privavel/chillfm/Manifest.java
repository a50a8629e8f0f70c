/*
 * Holds a single permission name constant inside a nested permission class.
 */
package ro.privavel.chillfm;

public final class Manifest
{
    public static final class permission
    {
        public static final String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";
    }
}
