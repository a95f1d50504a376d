/*
 * Maps each ValidationError ordinal to a case number: SIZE_ERROR to 1, INVALID_FORMAT to 2, and
 * every other constant to 0 by array default.
 */
package com.galnodor.ui.account.singup;

import com.galnodor.util.validation.ValidationError;

public final class EnumSwitchMappings {
    public static final int[] WhenMappings = new int[ValidationError.values().length];
    public static final int[] WhenMappingsCopy;

    static {
        WhenMappings[ValidationError.SIZE_ERROR.ordinal()] = 1;
        WhenMappings[ValidationError.INVALID_FORMAT.ordinal()] = 2;
        // WhenMappingsCopy gets its own array with the same contents, so a write to one table
        // leaves the other unchanged.
        int[] iArr = new int[ValidationError.values().length];
        iArr[ValidationError.SIZE_ERROR.ordinal()] = 1;
        iArr[ValidationError.INVALID_FORMAT.ordinal()] = 2;
        WhenMappingsCopy = iArr;
    }
}
