package br.com.moip.encryption.helper;

import java.util.Calendar;

/** Stand-in for the Moip card validator: the Moip library is not served here, so these checks are our own. */
public final class MoipValidator {

    /**
     * True for 13 to 19 digits (and nothing else) that pass the Luhn check.
     */
    public static boolean isValidCreditCard(String number) {
        if (!isDigits(number, 13, 19)) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    /**
     * True for a month of one or two digits from 1 to 12 ("1", "01" ... "12").
     */
    public static boolean isValidMonth(String month) {
        if (!isDigits(month, 1, 2)) {
            return false;
        }
        int value = Integer.parseInt(month);
        return value >= 1 && value <= 12;
    }

    /**
     * True for a year that is not before the current calendar year. AddCardActivity splits the
     * expiry "MM/YY" at the slash, so the year usually comes as two digits, read in the current
     * century ("30" is 2030); a four-digit year is taken as written. Only the year is checked, so
     * a card that expired earlier in the current year still passes.
     */
    public static boolean isValidYear(String year) {
        int value;
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        if (isDigits(year, 2, 2)) {
            value = currentYear / 100 * 100 + Integer.parseInt(year);
        } else if (isDigits(year, 4, 4)) {
            value = Integer.parseInt(year);
        } else {
            return false;
        }
        return value >= currentYear;
    }

    /**
     * True for a security code of 3 or 4 digits.
     */
    public static boolean isValidCVC(String cvc) {
        return isDigits(cvc, 3, 4);
    }

    private static boolean isDigits(String text, int minLength, int maxLength) {
        if (text == null || text.length() < minLength || text.length() > maxLength) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
}
