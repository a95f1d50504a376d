/*
 * Names a card's network from its first four digits, so the app can pick the matching icon.
 */
package com.galnodor.data;

/**
 * The card networks the app shows an icon for.
 */
public enum CardBrand {
    VISA,
    MASTERCARD;

    /**
     * The brand of a card by its first four digits (Visa 4…, Mastercard 51–55 and 2221–2720);
     * null for another brand or no digits.
     */
    public static CardBrand fromDigits(String firstDigits) {
        if (firstDigits == null || !firstDigits.matches("\\d{4}")) {
            return null;
        }
        int prefix = Integer.parseInt(firstDigits);
        // Checked before the ranges. For example, "5412" does not start with 4 and falls in
        // 5100–5599, so it gives MASTERCARD; "6011" matches nothing and gives null.
        if (firstDigits.startsWith("4")) {
            return VISA;
        }
        if ((prefix >= 5100 && prefix <= 5599) || (prefix >= 2221 && prefix <= 2720)) {
            return MASTERCARD;
        }
        return null;
    }
}
