package android.support.design.widget;

import android.view.View;
import android.widget.Toast;

/**
 * Stand-in for the support library's Snackbar, under its shrunk member names: shows its text as a
 * framework Toast.
 */
public class Snackbar {
    private final Toast toast;

    private Snackbar(Toast toast) {
        this.toast = toast;
    }

    /** Makes a snackbar with the text; any duration shows it long. */
    public static Snackbar a(View view, CharSequence text, int duration) {
        return new Snackbar(Toast.makeText(view.getContext(), text, Toast.LENGTH_LONG));
    }

    /** Shows it. */
    public void e() {
        toast.show();
    }
}
