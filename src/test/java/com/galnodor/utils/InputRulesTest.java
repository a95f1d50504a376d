/*
 * Checks, under Robolectric so an EditText can be built, the input rules the app's forms rely on:
 * CPF check digits, the digit mask and its removal, and the phone and password checks.
 */
package com.galnodor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.galnodor.util.CpfValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the CPF, phone and password fields rest on. */
@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {

    @Test
    public void cpfNeedsBothCheckDigitsAndNotOneRepeatedDigit() {
        // A CPF whose two check digits both match.
        assertTrue(CpfValidator.isValid("52998224725"));
        assertFalse(CpfValidator.isValid("52998224715")); // first check digit wrong
        assertFalse(CpfValidator.isValid("52998224726")); // second check digit wrong
        assertFalse(CpfValidator.isValid("11111111111")); // passes both sums, no CPF
    }

    @Test
    public void maskPutsLiteralsInAsDigitsAreTypedAndUnmaskTakesThemOut() {
        EditText input = new EditText(RuntimeEnvironment.getApplication());
        // The listener is added before any typing, so each appended digit passes through the mask.
        input.addTextChangedListener(Mask.insert(input, "###.###.###-##"));
        for (char digit : "529982247250".toCharArray()) { // one digit more than the mask holds
            input.append(String.valueOf(digit));
        }
        // The twelfth digit finds no slot and is dropped; the dots and the dash come from the
        // mask.
        assertEquals("529.982.247-25", input.getText().toString());
        // Unmask removes the literals, giving back the eleven digits.
        assertEquals("52998224725", Mask.unmask(input.getText().toString()));
        // Null unmasks to an empty string rather than failing.
        assertEquals("", Mask.unmask(null));
    }

    @Test
    public void phoneHasAreaCodeAndNumberAndPasswordIsSixCharactersRepeated() {
        assertTrue(Formatter.INSTANCE.isValidPhone("(11) 98765-4321"));
        // Ten bare digits pass too, so the formatting is not required.
        assertTrue(Formatter.INSTANCE.isValidPhone("1132654321"));
        assertFalse(Formatter.INSTANCE.isValidPhone("987654321")); // no area code
        assertTrue(Formatter.INSTANCE.arePasswordsValid("secret", "secret"));
        // Five characters is too short even when both entries match.
        assertFalse(Formatter.INSTANCE.arePasswordsValid("short", "short"));
        // Six characters, but they differ in case, so the comparison is case-sensitive.
        assertFalse(Formatter.INSTANCE.arePasswordsValid("secret", "secreT"));
    }
}
