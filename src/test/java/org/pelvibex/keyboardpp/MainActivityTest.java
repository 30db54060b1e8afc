/*
 * Covers the home screen: the word import at start with its status and full progress bar, that a
 * second start keeps the word count, the clear-clipboard button and its toast, and the button that
 * opens the snippet list. words() counts the rows of the "word" table directly.
 */
package org.pelvibex.keyboardpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.inputmethodservice.KeyboardView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends KeyboardHarness {

    private static long words() {
        return DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(app()).getReadableDatabase(), "word");
    }

    /** Also the README's start command: the launcher activity and the input method come up. */
    @Test
    public void startImportsWordListOnceAndKeyboardComesUp() throws Exception {
        // startApp waits until the status no longer starts with "Importing".
        MainActivity activity = startApp();
        String status = ((TextView) activity.findViewById(R.id.import_status)).getText().toString();
        assertEquals("Success", status);
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.import_progress)).getProgress());
        long words = words();
        assertTrue(words > 20);

        // Binding the keyboard starts the app again, which finds the table filled.
        bind(new EditText(app()));
        assertEquals(words, words());
        KeyboardView keyboard = (KeyboardView) service.onCreateInputView();
        // Prints a summary of the run to the test log; nothing is asserted here.
        System.out.println("MainActivity up: import " + status + ", " + words + " words; KeyboardPP up: "
                + keyboard.getKeyboard().getKeys().size() + " keys and a candidate strip");
    }

    @Test
    public void clearClipboardButtonEmptiesHistory() throws Exception {
        MainActivity activity = startApp();
        DatabaseHelper db = DatabaseHelper.getInstance(activity);
        // Two entries are stored, so the button's toast must report 2 and leave the history empty.
        db.insertClipboard(new ClipboardEntry(0, "one"));
        db.insertClipboard(new ClipboardEntry(0, "two"));
        activity.findViewById(R.id.clear_clipboard).performClick();
        assertEquals("2 clipboard entries cleared.", ShadowToast.getTextOfLatestToast());
        assertTrue(db.getClipboardHistory().isEmpty());

        // Robolectric records the started activity rather than running it, so the check reads the
        // recorded intent.
        activity.findViewById(R.id.manage_snippets).performClick();
        assertEquals(SnippetActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
