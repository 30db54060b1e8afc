package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the support library's AlertDialog and its builder, under their shrunk names; it is
 * the framework AlertDialog.
 */
public class d extends AlertDialog {

    d(Context context, int theme) {
        super(context, theme);
    }

    public static class a_2 {
        private final d dialog;

        public a_2(Context context, int theme) {
            dialog = new d(context, theme);
        }

        /** The message. */
        public a_2 a(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** The negative button. */
        public a_2 a(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        /** The positive button. */
        public a_2 b(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        /** The dialog. */
        public d a() {
            return dialog;
        }
    }
}
