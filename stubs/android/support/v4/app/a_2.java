package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's activity compat, under its shrunk names.
 */
public class a_2 {

    /** Requests the permissions; the result comes to the activity's onRequestPermissionsResult. */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
