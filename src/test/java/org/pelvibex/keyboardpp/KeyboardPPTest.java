/*
 * Drives KeyboardPP through KeyboardHarness: typing, shift and delete; the enter key's action; the
 * space key's subtype icon; and the strip's contents for words, next words and snippets, along
 * with what a pick inserts. The expected words come from the word list imported at app start.
 */
package org.pelvibex.keyboardpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class KeyboardPPTest extends KeyboardHarness {

    @Test
    public void keysTypeShiftDeleteAndSwitchKeyboards() throws Exception {
        bind(new EditText(app()));
        // The first shift turns upper case on, so "a" becomes "A". The second turns it off, so "b"
        // stays lower case, giving "hiAb".
        type("hi");
        service.onKey(Keyboard.KEYCODE_SHIFT, null);
        type("a");
        service.onKey(Keyboard.KEYCODE_SHIFT, null);
        type("b");
        assertEquals("hiAb", text());
        service.onKey(Keyboard.KEYCODE_DELETE, null);
        assertEquals("hiA", text());
        // key() reads whichever keyboard is now selected, so "$" is found after the switch and "q"
        // after switching back.
        service.onKey(Keyboard.KEYCODE_MODE_CHANGE, null);
        assertNotNull(key('$'));
        service.onKey(Keyboard.KEYCODE_MODE_CHANGE, null);
        assertNotNull(key('q'));
    }

    @Test
    public void enterPerformsTheFieldsActionOrInsertsNewLine() throws Exception {
        EditText goField = new EditText(app());
        // A single-line GO field: the enter key is labelled "Go", and "\n" performs GO once
        // instead of being inserted, which leaves "ab".
        goField.setSingleLine();
        goField.setImeOptions(EditorInfo.IME_ACTION_GO);
        List<Integer> actions = new ArrayList<>();
        goField.setOnEditorActionListener((v, actionId, event) -> actions.add(actionId));
        bind(goField);
        assertEquals("Go", key(10).label.toString());
        type("ab\n");
        assertEquals(Arrays.asList(EditorInfo.IME_ACTION_GO), actions);
        assertEquals("ab", text());

        // A plain EditText's options match none of the four actions, so the key shows an icon
        // without a label and "\n" is inserted.
        bind(new EditText(app()));
        assertNull(key(10).label);
        assertNotNull(key(10).icon);
        type("ab\n");
        assertEquals("ab\n", text());
    }

    @Test
    public void spaceKeyShowsTheSubtypeIcon() throws Exception {
        bind(new EditText(app()));
        // The space key has no icon until a subtype change, which here uses the first subtype in
        // the manifest's input method metadata.
        assertNull(key(32).icon);
        InputMethodInfo info = new InputMethodInfo(app(), app().getPackageManager().queryIntentServices(
                new Intent("android.view.InputMethod"), PackageManager.GET_META_DATA).get(0));
        service.onCurrentInputMethodSubtypeChanged(info.getSubtypeAt(0));
        assertNotNull(key(32).icon);
    }

    @Test
    public void typedWordLeadsWordSuggestions() throws Exception {
        bind(new EditText(app()));
        // The current word is "wor" with context "hello". It leads but is not bold, since no
        // snippet has "wor" as its code.
        type("hello wor");
        assertEquals("hello wor", text());
        List<String> strip = candidates();
        assertEquals("wor", strip.get(0));
        assertTrue(strip.containsAll(Arrays.asList("world", "work", "word")));
        assertFalse(boldFirst());
    }

    /** Next words of the context lead, and the plain word query does not repeat them. */
    @Test
    public void nextWordsOfTheContextComeFirst() throws Exception {
        bind(new EditText(app()));
        // With context "good" and current word "m", "m" is first, as no snippet has that code, and
        // the context's next words follow.
        type("good m");
        List<String> strip = candidates();
        assertEquals(Arrays.asList("m", "morning", "man"), strip.subList(0, 3));
        assertEquals(strip.indexOf("morning"), strip.lastIndexOf("morning"));
        assertTrue(strip.containsAll(Arrays.asList("more", "make")));
    }

    /** An exact short code leads bold, once; the pick puts the cursor at "|" and counts a hit. */
    @Test
    public void exactSnippetLeadsBoldAndTapInsertsItAtTheMarker() throws Exception {
        bind(new EditText(app()));
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        db.insertSnippet(new Snippet(0, "bold", "bold", "<b>|</b>", 0));
        // "bo" is no exact code, so it leads, not bold, and the snippet follows it shown with its
        // marker removed.
        type("x bo");
        assertEquals(Arrays.asList("bo", "<b></b>"), candidates().subList(0, 2));
        assertFalse(boldFirst());
        // The word is now "bold", an exact code, so the snippet takes first place in bold, and the
        // filter drops its repeat among the suggestions.
        type("ld");
        assertEquals("<b></b>", candidates().get(0));
        assertEquals(1, candidates().stream().filter("<b></b>"::equals).count());
        assertTrue(boldFirst());

        // Deletes "bold" and commits "<b>" then "</b>". The cursor stays after "x <b>", which is 5
        // characters.
        tap(0);
        assertEquals("x <b></b>", text());
        assertEquals(5, field.getSelectionStart());
        assertEquals(1, db.findSnippetByCode("bold").get(0).getHits());
    }

    /** A word entry expands to "word |", and its id, though it may match a snippet's, counts no hit. */
    @Test
    public void pickedWordGetsASpaceAndNoHit() throws Exception {
        bind(new EditText(app()));
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        // The only snippet stored. The last check reads id 1 to see that it kept zero hits.
        db.insertSnippet(new Snippet(0, "zz", "zz", "snooze", 0));
        type("hello wor");
        // The pick deletes "wor" and inserts the word entry with a trailing space, leaving the
        // cursor at the end.
        service.pickCandidate(candidates().indexOf("world"));
        assertEquals("hello world ", text());
        assertEquals(text().length(), field.getSelectionStart());
        assertEquals(0, db.getSnippetById(1).getHits());
    }
}
