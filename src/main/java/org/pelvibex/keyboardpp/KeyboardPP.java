/*
 * Turns key presses into edits on the current InputConnection and, after each key, each cursor
 * move and each new input, rebuilds a candidate strip from up to 10000 characters before the
 * cursor. updateCandidates splits that text at white space into the current word and the word
 * before it. The current word's first character picks one source: clipboard history when the word
 * is empty, MarkupScanner lists for "$", "<" and "#", and DatabaseHelper snippets and suggestions
 * otherwise. candidates and candidateSnippets are parallel lists that are filled together, so an
 * index that CandidateView passes to pickCandidate finds both the shown text and the snippet
 * behind it. A clipboard listener is registered in onCreate and removed in onDestroy; it stores
 * each non-empty new clip, and those stored clips feed the strip when the current word is empty.
 */
package org.pelvibex.keyboardpp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodSubtype;

import java.util.ArrayList;
import java.util.List;

/**
 * The input method: a qwerty and a symbols keyboard over a candidate strip that offers words, next
 * words, snippets, markup names and clipboard history for the text before the cursor.
 */
public class KeyboardPP extends InputMethodService implements KeyboardView.OnKeyboardActionListener {

    /** How many characters before the cursor the suggestions are drawn from. */
    private static final int TEXT_BEFORE_CURSOR = 10000;
    /** CandidateView lays out at most this many candidates. */
    private static final int MAX_CANDIDATES = 32;

    /**
     * Stays null until onCreateInputView runs, which is why onKey and
     * onCurrentInputMethodSubtypeChanged check it before use.
     */
    private KeyboardView inputView;
    private CandidateView candidateView;
    private CustomKeyboard qwertyKeyboard;
    private CustomKeyboard symbolsKeyboard;
    /**
     * Always one of the two keyboards. MODE_CHANGE swaps it, and onStartInputView shows it again,
     * so the choice carries over to the next field.
     */
    private CustomKeyboard currentKeyboard;
    /**
     * A toggle rather than a one-shot: it stays on until shift is pressed again, and while it is
     * on every character from the default branch of onKey is upper-cased.
     */
    private boolean shifted;
    private final MarkupScanner markupScanner = new MarkupScanner();
    private ClipboardManager clipboardManager;

    /** The word before the cursor, which a picked candidate replaces. */
    private String currentWord = "";
    /** What the strip shows, and beside each entry the snippet behind it or null for plain text. */
    private final List<String> candidates = new ArrayList<>();
    /**
     * Always the same length and order as candidates, because addCandidate is the only method that
     * adds to either list.
     */
    private final List<Snippet> candidateSnippets = new ArrayList<>();

    /**
     * Reads only the first item of the new primary clip, coerced to text. An empty clip or empty
     * text stores nothing.
     */
    private final ClipboardManager.OnPrimaryClipChangedListener clipListener = () -> {
        ClipData clip = clipboardManager.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) {
            String text = clip.getItemAt(0).coerceToText(this).toString();
            if (!text.isEmpty()) {
                DatabaseHelper.getInstance(this).insertClipboard(new ClipboardEntry(0, text));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The listener is kept in a field so that onDestroy can remove the very instance added
        // here.
        clipboardManager = getSystemService(ClipboardManager.class);
        clipboardManager.addPrimaryClipChangedListener(clipListener);
    }

    @Override
    public void onDestroy() {
        clipboardManager.removePrimaryClipChangedListener(clipListener);
        super.onDestroy();
    }

    @Override
    public void onInitializeInterface() {
        qwertyKeyboard = new CustomKeyboard(this, R.xml.qwerty);
        symbolsKeyboard = new CustomKeyboard(this, R.xml.symbols);
        currentKeyboard = qwertyKeyboard;
    }

    @Override
    public View onCreateInputView() {
        inputView = new KeyboardView(this, null);
        inputView.setOnKeyboardActionListener(this);
        inputView.setKeyboard(currentKeyboard);
        return inputView;
    }

    @Override
    public View onCreateCandidatesView() {
        candidateView = new CandidateView(this);
        candidateView.setService(this);
        return candidateView;
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        // Both keyboards get the field's imeOptions, so the enter key shows the field's action
        // whichever keyboard is on screen.
        qwertyKeyboard.updateActionKey(getResources(), attribute.imeOptions);
        symbolsKeyboard.updateActionKey(getResources(), attribute.imeOptions);
        // Refills the strip for the new field; this does nothing until the candidate view exists.
        updateCandidates();
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
        inputView.setKeyboard(currentKeyboard);
        setCandidatesViewShown(true);
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
                                  int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        updateCandidates();
    }

    @Override
    protected void onCurrentInputMethodSubtypeChanged(InputMethodSubtype subtype) {
        // The subtype's icon goes on the space key of both keyboards. The redraw is skipped while
        // no input view has been made.
        Drawable icon = getResources().getDrawable(subtype.getIconResId(), null);
        qwertyKeyboard.setSpaceIcon(icon);
        symbolsKeyboard.setSpaceIcon(icon);
        if (inputView != null) {
            inputView.invalidateAllKeys();
        }
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        InputConnection ic = getCurrentInputConnection();
        // Without a connection every key is dropped, including shift and mode change, because the
        // return comes before the switch.
        if (ic == null) {
            return;
        }
        switch (primaryCode) {
            case Keyboard.KEYCODE_DELETE:
                ic.deleteSurroundingText(1, 0);
                break;
            case Keyboard.KEYCODE_SHIFT:
                shifted = !shifted;
                currentKeyboard.setShifted(shifted);
                if (inputView != null) {
                    inputView.invalidateAllKeys();
                }
                break;
            case Keyboard.KEYCODE_MODE_CHANGE:
                currentKeyboard = currentKeyboard == qwertyKeyboard ? symbolsKeyboard : qwertyKeyboard;
                if (inputView != null) {
                    inputView.setKeyboard(currentKeyboard);
                }
                break;
            case Keyboard.KEYCODE_CANCEL:
                // Hides the keyboard and returns early, so the strip is not refilled.
                requestHideSelf(0);
                return;
            // 10 is '\n', so typing a newline character reaches this branch, the same as the enter
            // key does.
            case 10:
                // The same actions that CustomKeyboard.updateActionKey labels the key with.
                int action = getCurrentInputEditorInfo().imeOptions
                        & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                // The no-enter-action flag is kept in the masked value, so any field that sets it
                // matches none of the four actions and gets a newline. For example, IME_ACTION_GO
                // alone performs GO, while GO combined with that flag commits "\n". DONE, NONE and
                // unspecified also insert a newline.
                if (action == EditorInfo.IME_ACTION_GO || action == EditorInfo.IME_ACTION_NEXT
                        || action == EditorInfo.IME_ACTION_SEND || action == EditorInfo.IME_ACTION_SEARCH) {
                    ic.performEditorAction(action);
                } else {
                    ic.commitText("\n", 1);
                }
                break;
            default:
                // Any other code is treated as a single character; toUpperCase uses the default
                // locale.
                String text = String.valueOf((char) primaryCode);
                ic.commitText(shifted ? text.toUpperCase() : text, 1);
        }
        updateCandidates();
    }

    /**
     * Refills the strip from the text before the cursor: the current word follows the last white
     * space and the context is the word before it.
     */
    private void updateCandidates() {
        InputConnection ic = getCurrentInputConnection();
        if (candidateView == null || ic == null) {
            return;
        }
        // Null, when the editor cannot supply the text, is treated as empty.
        CharSequence before = ic.getTextBeforeCursor(TEXT_BEFORE_CURSOR, 0);
        String text = before == null ? "" : before.toString();
        // The limit of -1 keeps a trailing empty string. So "a " gives ["a", ""] and an empty
        // current word, "hello wor" gives current "wor" with context "hello", and "" gives [""]
        // with an empty context.
        String[] words = text.split("\\s+", -1);
        currentWord = words[words.length - 1];
        String context = words.length > 1 ? words[words.length - 2] : "";
        candidates.clear();
        candidateSnippets.clear();
        boolean boldFirst = false;
        if (currentWord.isEmpty()) {
            // An empty word shows only clipboard history, as plain text, in the order the database
            // returns it.
            for (ClipboardEntry entry : DatabaseHelper.getInstance(this).getClipboardHistory()) {
                addCandidate(entry.getText(), null);
            }
        } else if (currentWord.startsWith("$")) {
            // The typed word comes first in each markup branch. "$" and "#" names are filtered by
            // the typed word as prefix, while "<" uses an empty prefix, so every unclosed tag is
            // offered whatever follows the "<".
            addCandidate(currentWord, null);
            addMarkup(markupScanner.findVariablesIn(text), currentWord);
        } else if (currentWord.startsWith("<")) {
            // For example, "<div id=\"main\"><p>text <" yields "<", "</p>", "</div>".
            addCandidate(currentWord, null);
            addMarkup(markupScanner.findUnclosedTags(text), "");
        } else if (currentWord.startsWith("#")) {
            addCandidate(currentWord, null);
            addMarkup(markupScanner.findIds(text), currentWord);
        } else {
            DatabaseHelper db = DatabaseHelper.getInstance(this);
            // Only the first snippet whose code equals the word can lead. A null or empty result
            // leaves the typed word first and not bold.
            List<Snippet> exact = db.findSnippetByCode(currentWord);
            Snippet lead = exact == null || exact.isEmpty() ? null : exact.get(0);
            // A snippet whose short code is exactly the word leads, bold, in place of the word.
            boldFirst = lead != null;
            if (boldFirst) {
                addSnippet(lead);
            } else {
                addCandidate(currentWord, null);
            }
            for (Snippet snippet : db.getSuggestions(currentWord, context)) {
                // Drops the suggestion that is the leading snippet itself, so it shows once.
                // Entries of type "word" are kept even when their id equals the lead's.
                if (lead == null || "word".equals(snippet.getType()) || snippet.getId() != lead.getId()) {
                    addSnippet(snippet);
                }
            }
        }
        // Only the view's list is cut to 32; because candidates keeps all its entries in the same
        // order, any index the view reports still maps to the same entry.
        candidateView.setCandidates(candidates.subList(0, Math.min(candidates.size(), MAX_CANDIDATES)), true, boldFirst);
    }

    private void addCandidate(String text, Snippet snippet) {
        candidates.add(text);
        candidateSnippets.add(snippet);
    }

    private void addSnippet(Snippet snippet) {
        // Shows the text with every "|" removed and trimmed, so "<b>|</b>" shows as "<b></b>". The
        // snippet is kept so that a pick inserts the original text with its marker.
        addCandidate(snippet.getExpandedText().replace("|", "").trim(), snippet);
    }

    private void addMarkup(List<String> found, String prefix) {
        for (String text : found) {
            // A name equal to the typed word is skipped because the word is already first; for
            // example "$n" is skipped, while "$name" is kept.
            if (text.startsWith(prefix) && !text.equals(currentWord)) {
                addCandidate(text, null);
            }
        }
    }

    /**
     * Replaces the current word with the candidate. A "|" in a snippet's expanded text marks where
     * the cursor ends and is not inserted; plain text is inserted as it is. Stored snippets count a
     * hit, word entries do not.
     */
    public void pickCandidate(int index) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) {
            return;
        }
        // The index must fall within the lists as they stood at the last refill.
        Snippet snippet = candidateSnippets.get(index);
        String text = snippet == null ? candidates.get(index) : snippet.getExpandedText();
        // Only snippets have a marker; plain text such as a clipboard entry "second | copy" goes
        // in with its bar. Only the first "|" counts.
        int cursor = snippet == null ? -1 : text.indexOf('|');
        // Deletes the current word as measured at the last refill, which onKey and
        // onUpdateSelection keep current.
        ic.deleteSurroundingText(currentWord.length(), 0);
        if (cursor < 0) {
            ic.commitText(text, 1);
        } else {
            // The first commit puts the cursor after the text before the marker, and the second,
            // at position 0, leaves the cursor before the rest. For example, with "x bold" and
            // "<b>|</b>", "bold" is deleted, "<b>" is committed with the cursor at 5, and "</b>"
            // follows with the cursor still at 5.
            ic.commitText(text.substring(0, cursor), 1);
            ic.commitText(text.substring(cursor + 1), 0);
        }
        if (snippet != null && !"word".equals(snippet.getType())) {
            DatabaseHelper.getInstance(this).incrementHit(snippet);
        }
        updateCandidates();
    }

    /**
     * These callbacks do nothing; all input arrives through onKey.
     */
    @Override public void onText(CharSequence text) { }
    @Override public void onPress(int primaryCode) { }
    @Override public void onRelease(int primaryCode) { }
    @Override public void swipeLeft() { }
    @Override public void swipeRight() { }
    @Override public void swipeDown() { }
    @Override public void swipeUp() { }
}
