/*
 * Extends the platform keyboard so that the enter and space keys built from the XML layout are
 * remembered as they are created, and can be restyled later. Every key is built as an InsetKey.
 * The superclass constructor parses the layout and calls createKeyFromXml for each key, so
 * enterKey and spaceKey are already set when the constructor returns. updateActionKey rewrites the
 * enter key from an editor's IME options, and setSpaceIcon swaps the space key's icon; both do
 * nothing when the layout had no such key.
 */
package org.pelvibex.keyboardpp;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;

public class CustomKeyboard extends Keyboard {
    static class InsetKey extends Keyboard.Key {

        public InsetKey(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
            super(res, parent, x, y, parser);
        }

        /**
         * For a key whose first code is KEYCODE_CANCEL, the touch is tested at y - 10, which moves
         * its hit area 10 units down; for example, a touch at y 155 is tested as 145. Every other
         * key uses the plain test.
         */
        @Override public boolean isInside(int x, int y) {
            return super.isInside(x, codes[0] == KEYCODE_CANCEL ? y - 10 : y);
        }
    }

    /**
     * These fields have no initializer on purpose. They are assigned during super(), and an
     * initializer would run afterwards and reset them to null.
     */
    private Key enterKey;
    private Key spaceKey;

    public CustomKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);

    }

    /**
     * Called once per key while the layout is parsed. If several keys share code 10 or 32, the
     * last one parsed is the one kept.
     */
    @Override protected Key createKeyFromXml(Resources res, Row parent, int x, int y,
                                             XmlResourceParser parser) {
        Key key = new InsetKey(res, parent, x, y, parser);
        // 10 is '\n' (enter), 32 is ' ' (space)
        if (key.codes[0] == 10) {
            enterKey = key;
        } else if (key.codes[0] == 32) {
            spaceKey = key;
        }
        return key;
    }

    void updateActionKey(Resources res, int imeOptions) {
        if (enterKey == null) {
            return;
        }
        // Compute enter key icon/label based on input field IME options
        switch (imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
            case EditorInfo.IME_ACTION_GO:
                enterKey.iconPreview = null;
                enterKey.icon = null;
                enterKey.label = res.getText(R.string.label_go_key);
                break;
            case EditorInfo.IME_ACTION_NEXT:
                enterKey.iconPreview = null;
                enterKey.icon = null;
                enterKey.label = res.getText(R.string.label_next_key);
                break;
            case EditorInfo.IME_ACTION_SEND:
                enterKey.iconPreview = null;
                enterKey.icon = null;
                enterKey.label = res.getText(R.string.label_send_key);
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                enterKey.icon = res.getDrawable(R.drawable.sym_keyboard_search);
                // SEARCH and the default branch set only the icon and label, leaving iconPreview
                // as it was.
                enterKey.label = null;
                break;
            default:
                enterKey.icon = res.getDrawable(
                        R.drawable.sym_keyboard_return);
                enterKey.label = null;
                break;
        }
    }

    void setSpaceIcon(Drawable icon) {
        if (spaceKey != null) {
            spaceKey.icon = icon;
        }
    }

}
