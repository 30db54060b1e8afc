package org.pelvibex.keyboardpp;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;

/** Markup names and clipboard history in KeyboardPP's strip, and the scanner's rules. */
public class MarkupTest extends KeyboardHarness {

    @Test
    public void dollarWordOffersVariablesThatStartWithIt() throws Exception {
        bind(new EditText(app()));
        type("<?php $name = 1; echo $n");
        // "$name" is found in the text. The superglobals are dropped because they do not start
        // with "$n".
        assertEquals(Arrays.asList("$n", "$name"), candidates());
        // -5 is Keyboard.KEYCODE_DELETE; two presses remove "$n".
        service.onKey(-5, null);
        service.onKey(-5, null);
        type("$_P");
        assertEquals(Arrays.asList("$_P", "$_POST['"), candidates());
        // A markup name is plain text, inserted as it is in place of "$_P".
        service.pickCandidate(1);
        assertEquals("<?php $name = 1; echo $_POST['", text());
    }

    @Test
    public void angleBracketOffersClosingTags() throws Exception {
        bind(new EditText(app()));
        type("<div id=\"main\"><p>text <");
        // Unclosed tags come innermost first, and the typed "<" is what a pick replaces.
        assertEquals(Arrays.asList("<", "</p>", "</div>"), candidates());
        service.pickCandidate(1);
        assertEquals("<div id=\"main\"><p>text </p>", text());
    }

    @Test
    public void hashOffersIds() throws Exception {
        bind(new EditText(app()));
        type("<a id=\"top\"> #t");
        assertEquals(Arrays.asList("#t", "#top"), candidates());
    }

    @Test
    public void emptyWordOffersClipboardHistoryNewestFirst() throws Exception {
        bind(new EditText(app()));
        ClipboardManager clipboard = app().getSystemService(ClipboardManager.class);
        // Each copy goes through the service's clip listener into the history.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "first copy"));
        clipboard.setPrimaryClip(ClipData.newPlainText("", "second | copy"));
        // The trailing space leaves an empty current word, which brings up the history.
        type("a ");
        assertEquals(Arrays.asList("second | copy", "first copy"), candidates());
        service.pickCandidate(0);
        // Clipboard text is no snippet, so its "|" is inserted.
        assertEquals("a second | copy", text());
    }

    @Test
    public void scannerRules() {
        MarkupScanner scanner = new MarkupScanner();
        // Found variables come first, newest first, then the superglobals; a name listed already,
        // or as a superglobal such as $_GET in $_GET[', is skipped, while $ab's $a is kept.
        assertEquals(Arrays.asList("$a", "$ab", "$x", "$_POST['", "$_GET['", "$_SESSION['", "$_COOKIE['", "$_SERVER['"),
                scanner.findVariablesIn("$x = $_GET; $ab; $a"));
        // Closing tags pair with opening ones by position from the end, not by nesting; a tag
        // opened after the last closed element is unclosed, one inside it is not, over lines too.
        assertEquals(Arrays.asList("</p>", "</div>"), scanner.findUnclosedTags("<div><p>text"));
        assertEquals(Arrays.asList("</div>"), scanner.findUnclosedTags("<div><p>text</p>"));
        assertEquals(Arrays.asList(), scanner.findUnclosedTags("<a><b></a>"));
        assertEquals(Arrays.asList("</span>"), scanner.findUnclosedTags("<div>a</div><span>"));
        assertEquals(Arrays.asList(), scanner.findUnclosedTags("<div>\n<p>a</p>\n</div>"));
        // Ids keep the order found and get their "#".
        assertEquals(Arrays.asList("#x", "#y"), scanner.findIds("<a id=\"x\"><b id=\"y\">"));
    }
}
