/*
 * Unit tests fixing two sets of plain rules with no app running: ChatPush.hash and
 * ChatPush.matches decide whether a push belongs to the account and key bound on this phone, and
 * ChatComposer.sendKey and ChatComposer.numeric decide which key press sends and which text counts
 * as a number.
 */
package com.raldetia.agency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

/** The rules chat pushes and the composer rest on. */
public class ChatRulesTest {
    private static final String KEY = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    @Test
    public void pushMatchesOnlyTheBoundAccountAndKey() {
        String reference = ChatPush.hash(KEY);
        // The reference hash is always 64 characters long.
        assertEquals(64, reference.length());
        assertTrue(ChatPush.matches(7, KEY, 7, reference));
        assertFalse(ChatPush.matches(7, KEY, 8, reference));
        // Account 0 is refused even when key and reference agree.
        assertFalse(ChatPush.matches(0, KEY, 0, reference));
        // An upper-case copy of the key is refused even with its own matching hash, so the key's
        // form is checked as well as the hash.
        assertFalse(ChatPush.matches(7, KEY.toUpperCase(), 7, ChatPush.hash(KEY.toUpperCase())));
        // The raw key given as its own reference must not match.
        assertFalse(ChatPush.matches(7, KEY, 7, KEY));
        assertFalse(ChatPush.matches(7, "", 7, ChatPush.hash("")));
    }

    @Test
    public void onlyPlainEnterSends() {
        assertTrue(ChatComposer.sendKey(KeyEvent.KEYCODE_ENTER, false, false, false, false));
        assertTrue(ChatComposer.sendKey(KeyEvent.KEYCODE_NUMPAD_ENTER, false, false, false, false));
        // Any one of the four flags set blocks the send.
        assertFalse(ChatComposer.sendKey(KeyEvent.KEYCODE_ENTER, true, false, false, false));
        assertFalse(ChatComposer.sendKey(KeyEvent.KEYCODE_ENTER, false, true, false, false));
        assertFalse(ChatComposer.sendKey(KeyEvent.KEYCODE_ENTER, false, false, true, false));
        assertFalse(ChatComposer.sendKey(KeyEvent.KEYCODE_ENTER, false, false, false, true));
        assertFalse(ChatComposer.sendKey(KeyEvent.KEYCODE_A, false, false, false, false));
        // Spaces around the digits are allowed; a space inside or a minus sign is refused.
        assertTrue(ChatComposer.numeric(" 42 "));
        assertFalse(ChatComposer.numeric("4 2"));
        assertFalse(ChatComposer.numeric("-1"));
    }
}
