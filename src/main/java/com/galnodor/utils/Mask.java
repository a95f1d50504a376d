/*
 * Formats digit entry through masks. apply lays the digits into the mask's '#' slots, unmask
 * strips everything that is not a digit, and the TextWatcher from insert rewrites the field after
 * each edit using the two together.
 */
package com.galnodor.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input masks such as "###.###.###-##": each '#' takes a digit, and the mask's other characters
 * are put in as the user types the digits after them.
 */
public final class Mask {

    private Mask() {
    }

    /**
     * Keeps the field's text in the mask's form while the user types. Digits beyond the mask are
     * dropped; an empty mask has nothing to lay the digits into, so the text stays as typed.
     */
    public static TextWatcher insert(final EditText editText, final String mask) {
        return new TextWatcher() {
            private boolean updating;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // updating is true while this method replaces the text itself. That replace fires
                // afterTextChanged again, and this guard stops that second call from recursing.
                if (updating || mask.isEmpty()) {
                    return;
                }
                String masked = apply(mask, unmask(s.toString()));
                // The text is rewritten only when it differs from the masked form, so already
                // formatted text causes no replace and no cursor jump.
                if (!masked.contentEquals(s)) {
                    updating = true;
                    s.replace(0, s.length(), masked);
                    // After the replace, the cursor is moved to the end so that typing carries on
                    // after the last digit.
                    editText.setSelection(s.length());
                    updating = false;
                }
            }
        };
    }

    /** The digits laid into the mask; a literal goes in only when a digit follows it. */
    static String apply(String mask, String digits) {
        StringBuilder masked = new StringBuilder();
        int next = 0;
        // The loop ends when either the mask or the digits run out. Example: with mask
        // "###.###.###-##" and digits "1234", it writes 1, 2, 3, then '.' (one digit is still
        // left), then 4, giving "123.4".
        for (int i = 0; i < mask.length() && next < digits.length(); i++) {
            char c = mask.charAt(i);
            masked.append(c == '#' ? digits.charAt(next++) : c);
        }
        return masked.toString();
    }

    /** The digits of the text ("" for null). */
    public static String unmask(String text) {
        // Removes every non-digit character, so "123.456.789-00" becomes "12345678900".
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    public static String unmaskText(EditText editText) {
        return unmask(editText.getText().toString());
    }
}
