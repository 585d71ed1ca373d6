/*
 * Wires an EditText so that plain Enter sends through a callback, from hardware keys and from the
 * soft keyboard's send action. Enter with a modifier falls through to normal editing. numeric is a
 * separate helper that accepts ASCII digits after trimming.
 */
package com.raldetia.agency;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/** Shared send-on-Enter handling for chat composers. */
final class ChatComposer {
    static boolean numeric(String value) { return value != null && value.trim().matches("[0-9]+"); }

    static void bind(EditText input, Runnable sender) {
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);
        input.setOnKeyListener((view, keyCode, event) -> {
            if (!sendKey(keyCode, event.isShiftPressed(), event.isCtrlPressed(), event.isAltPressed(),
                    event.isMetaPressed())) return false;
            // Both the down and up events of a send key are consumed, so Enter never inserts a
            // newline. Only the first non-repeating down sends, so holding Enter sends once.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) sender.run();
            return true;
        });
        input.setOnEditorActionListener((view, actionId, event) -> {
            if (event != null) {
                if (!sendKey(event.getKeyCode(), event.isShiftPressed(), event.isCtrlPressed(),
                        event.isAltPressed(), event.isMetaPressed())) return false;
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) sender.run();
                return true;
            }
            // A null event comes from the soft keyboard's action button, and only the send action
            // triggers sending there.
            if (actionId == EditorInfo.IME_ACTION_SEND) { sender.run(); return true; }
            return false;
        });
    }

    /** Plain or numpad Enter sends; Enter with any modifier does not. */
    static boolean sendKey(int keyCode, boolean shift, boolean ctrl, boolean alt, boolean meta) {
        return (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
                && !shift && !ctrl && !alt && !meta;
    }
}
