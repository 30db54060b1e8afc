package a.b.f.a;

import android.content.Context;

/**
 * Stand-in for the support library's context compat, under its shrunk names.
 */
public class a_2 {

    /** Checks a permission, as Context.checkSelfPermission. */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
