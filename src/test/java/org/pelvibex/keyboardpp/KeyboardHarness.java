/*
 * Tests built on this class call bind first. bind starts the app, finds the manifest's input
 * method, creates it under Robolectric and hands it an InputConnection from the EditText, so onKey
 * edits the field's text as a real editor would. type sends each character to onKey as a key code.
 * candidates, boldFirst and tap read CandidateView's private fields by reflection, which ties them
 * to those field names.
 */
package org.pelvibex.keyboardpp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Binds KeyboardPP to an EditText as Android does, types through its key listener and reads or
 * taps its candidate strip.
 */
public abstract class KeyboardHarness extends AppHarness {
    KeyboardPP service;
    EditText field;
    CandidateView strip;

    /**
     * Can be called more than once in a test; each call restarts the app and builds a new service
     * and strip.
     */
    void bind(EditText editText) throws Exception {
        startApp();
        field = editText;
        // The input method named by the manifest, as the system finds it.
        String name = app().getPackageManager().queryIntentServices(new Intent(InputMethod.SERVICE_INTERFACE), 0)
                .get(0).serviceInfo.name;
        // Takes the first service the package manager lists for the input method action.
        service = (KeyboardPP) Robolectric.buildService(Class.forName(name).asSubclass(KeyboardPP.class)).create().get();
        // The strip has to exist before input starts, because updateCandidates returns while
        // candidateView is null and would leave it empty.
        strip = (CandidateView) service.onCreateCandidatesView();
        EditorInfo info = new EditorInfo();
        // Fills info with the field's imeOptions, which onStartInput uses to label the action key.
        InputConnection connection = field.onCreateInputConnection(info);
        InputMethod inputMethod = (InputMethod) service.onCreateInputMethodInterface();
        inputMethod.bindInput(new InputBinding(connection, null, 0, 0));
        inputMethod.startInput(connection, info);
    }

    void type(String keys) {
        for (char key : keys.toCharArray()) {
            service.onKey(key, null);
        }
    }

    String text() {
        return field.getText().toString();
    }

    Keyboard.Key key(int code) {
        // Each call builds a new view showing the keyboard now selected, so the search follows
        // mode changes. It returns null when no key's first code matches.
        for (Keyboard.Key key : ((android.inputmethodservice.KeyboardView) service.onCreateInputView()).getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                return key;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    List<String> candidates() throws Exception {
        return (List<String>) stripField("candidates");
    }

    boolean boldFirst() throws Exception {
        return (Boolean) stripField("boldFirst");
    }

    private Object stripField(String name) throws Exception {
        Field field = CandidateView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(strip);
    }

    /** Presses and releases a finger on a candidate, drawing the strip between as the screen would. */
    void tap(int index) throws Exception {
        strip.layout(0, 0, 4000, 60);
        // Aims two pixels inside the candidate's left offset after a wide layout.
        float x = ((int[]) stripField("offsets"))[index] + 2;
        strip.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        strip.draw(new Canvas(Bitmap.createBitmap(4000, 60, Bitmap.Config.ARGB_8888)));
        strip.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
    }
}
