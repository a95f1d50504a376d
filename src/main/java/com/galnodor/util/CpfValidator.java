/*
 * Checks CPF numbers given as 11-digit strings, with one public test built on a private
 * check-digit sum.
 */
package com.galnodor.util;

/** The Brazilian CPF number check. */
public final class CpfValidator {

    private CpfValidator() {
    }

    /**
     * Whether the 11 digits form a valid CPF: the last two are the check digits of the ones
     * before, and the digits are not all the same (those pass the sum but are no CPF).
     */
    public static boolean isValid(String cpf) {
        // A null cpf throws on matches; the replace step removes every copy of the first digit, so
        // an empty result means all eleven digits are the same, as in "00000000000".
        if (!cpf.matches("\\d{11}") || cpf.replace(cpf.substring(0, 1), "").isEmpty()) {
            return false;
        }
        // The tenth digit is checked over the first nine digits, and the eleventh over the first
        // ten, including the tenth.
        return checkDigit(cpf, 9) == cpf.charAt(9) - '0' && checkDigit(cpf, 10) == cpf.charAt(10) - '0';
    }

    /** The check digit of the first {@code length} digits: weights length+1 down to 2, sum × 10 mod 11, 10 as 0. */
    private static int checkDigit(String cpf, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += (cpf.charAt(i) - '0') * (length + 1 - i);
        }
        // For example, a weighted sum of 162 gives 1620 % 11 = 3; a result of 10 becomes check
        // digit 0.
        int digit = sum * 10 % 11;
        return digit == 10 ? 0 : digit;
    }
}
